package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class PhoenixViewIds {
    public static int accountsList = R.id.phnx_accounts_list;
    public static int edit = R.id.phnx_edit;
    public static int toolbar = R.id.phnx_toolbar;
}
