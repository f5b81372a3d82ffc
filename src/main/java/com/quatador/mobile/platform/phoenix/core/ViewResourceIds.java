package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class ViewResourceIds {
    public static int accountLockSwitchView = R.id.phnx_account_lock_switch_view;
    public static int appLockSwitchView = R.id.phnx_app_lock_switch_view;
    public static int timeoutGroupView = R.id.phnx_timeout_group_view;
    public static int timeoutLayoutView = R.id.phnx_timeout_layout_view;
    public static int toolbarView = R.id.phnx_toolbar_view;
}
