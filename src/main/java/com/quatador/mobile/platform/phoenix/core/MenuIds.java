package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class MenuIds {
    public static int manageAccounts = R.menu.phnx_manage_accounts;
}
