package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class CoreStringIds {
    public static int account_switch_hint = R.string.phnx_account_switch_hint;
    public static int error_dialog_title = R.string.phnx_error_dialog_title;
    public static int generic_error_message = R.string.phnx_generic_error_message;
    public static int no_network_message = R.string.phnx_no_network_message;
}
