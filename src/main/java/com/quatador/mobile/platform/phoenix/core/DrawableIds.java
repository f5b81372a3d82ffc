package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class DrawableIds {
    public static int ic_account_key = R.drawable.phnx_ic_account_key;
    public static int ic_manage_accounts = R.drawable.phnx_ic_manage_accounts;
    public static int sign_up_background = R.drawable.phnx_sign_up_background;
}
