/*
 * Holds integer resource identifiers for theme attributes as mutable public static fields, some
 * given as literal values and some taken from the generated R class.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class AttrIds {
	public static int attrId1=2130969639;
	public static int attrId2=2130969648;
	public static int attrId3=2130969649;
	public static int attrId4=2130969650;
	public static int attrId5=2130969653;
	public static int attrId6=2130969691;
	public static int attrId7=2130969702;
	public static int attrId8=2130969707;
	public static int attrId9=2130969711;
	public static int attrId10=2130969712;

    /**
     * These five entries take their values from the generated R attribute entries when the class
     * initializes.
     */
    public static int customTabsColor = R.attr.phnx_custom_tabs_color;
    public static int icon_background_color = R.attr.phnx_icon_background_color;
    public static int invalidAccountAlertTint = R.attr.phnx_invalid_account_alert_tint;
    public static int securityAlertImage = R.attr.phnx_security_alert_image;
    public static int themeName = R.attr.phnx_theme_name;
}
