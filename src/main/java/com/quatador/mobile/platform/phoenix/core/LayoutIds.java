/*
 * Holds layout resource identifiers as mutable static integer fields, so other code can refer to
 * layouts through them.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class LayoutIds {
	public static int layoutId1=2131166130;
	public static int layoutId2=2131166144;
	public static int layoutId3=2131166164;
	public static int layoutId4=2131166169;
	public static int layoutId5=2131166251;
	public static int layoutId6=2131166332;
	public static int layoutId7=2131166334;
	public static int layoutId8=2131166335;
	public static int layoutId9=2131166337;

    /**
     * These three take their values from the generated R layout entries when the class
     * initializes.
     */
    public static int activityQrScanner = R.layout.phnx_activity_qr_scanner;
    public static int activityTermsAndPrivacy = R.layout.phnx_activity_terms_and_privacy;
    public static int manageAccountsActivity = R.layout.phnx_manage_accounts_activity;
}
