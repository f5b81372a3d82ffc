/*
 * Holds resource ids in public static int fields. The fourteen numbered fields hold integer
 * literals written directly in the code. The six named fields take drawable and color ids from the
 * generated R class.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class PhoenixResourceIds {
    public static int resourceId01 = 2131232392;
    public static int resourceId02 = 2131232401;
    public static int resourceId03 = 2131232412;
    public static int resourceId04 = 2131232413;
    public static int resourceId05 = 2131232414;
    public static int resourceId06 = 2131232415;
    public static int resourceId07 = 2131232418;
    public static int resourceId08 = 2131232422;
    public static int resourceId09 = 2131232423;
    public static int resourceId10 = 2131232425;
    public static int resourceId11 = 2131232431;
    public static int resourceId12 = 2131232432;
    public static int resourceId13 = 2131232443;
    public static int resourceId14 = 2131232498;

    /**
     * None of these fields is final, so any code can reassign them, and readers see whatever value
     * was stored last.
     */
    public static int defaultIcon = R.drawable.default_icon;
    public static int noActionIcon = R.drawable.phnx_no_action_icon;
    public static int snackbarBackground = R.drawable.phnx_snackbar_background;
    public static int trapDialogIcon = R.drawable.phnx_trap_dialog_icon;
    public static int trapDialogIconColor = R.color.phnx_trap_dialog_icon_color;
    public static int yesActionIcon = R.drawable.phnx_yes_action_icon;
}
