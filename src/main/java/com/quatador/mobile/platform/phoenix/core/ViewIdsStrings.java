/*
 * Gives the account screens' string resources short field names, and each field takes its id from
 * R.string when the class is initialised.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class ViewIdsStrings {
    /**
     * The fields are public and not final, so any code can assign another id to one, and callers
     * read them at run time instead of having them inlined. Of all the fields, only cancel points
     * at a resource without the phnx_ prefix.
     */
    public static int cancel = R.string.cancel;
    public static int confirmRemovalMessage = R.string.phnx_confirm_removal_message;
    public static int disableAccountButton = R.string.phnx_disable_account_button;
    public static int disableAccountNoNetwork = R.string.phnx_disable_account_no_network;
    public static int disableAccountTitle = R.string.phnx_disable_account_title;
    public static int editTitle = R.string.phnx_edit_title;
    public static int editTooltip = R.string.phnx_edit_tooltip;
    public static int editingTitle = R.string.phnx_editing_title;
    public static int reauthenticateMessage = R.string.phnx_reauthenticate_message;
    public static int removeAccountButton = R.string.phnx_remove_account_button;
    public static int removeAccountMessage = R.string.phnx_remove_account_message;
    public static int removeAccountNoNetwork = R.string.phnx_remove_account_no_network;
    public static int removeAccountTitle = R.string.phnx_remove_account_title;
    public static int signIn = R.string.phnx_sign_in;
    public static int switchAccountError = R.string.phnx_switch_account_error;
}
