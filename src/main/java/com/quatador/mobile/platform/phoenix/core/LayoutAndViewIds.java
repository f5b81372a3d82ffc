/*
 * Holds integer layout resource ids in public static fields that are not final, so any code can
 * reassign them and later readers see the new value. The fields from layoutIdUpper to layoutIdZ
 * are hex literals written straight into the source. The fields after them copy their values from
 * R.layout when the class is initialized. Callers pass these fields to setContentView, as
 * SecurityActivity does with layoutIdV.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class LayoutAndViewIds {

    /**
     * The literal ids do not follow the resource table, so each one must still match the layout it
     * is meant to name whenever resources are rebuilt.
     */
    public static int layoutIdUpper = 0x7f0d014e;

    public static int layoutIdA = 0x7f0d001c;

    public static int layoutIdB = 0x7f0d001d;

    public static int layoutIdC = 0x7f0d001e;

    public static int layoutIdD = 0x7f0d002a;

    public static int layoutIdE = 0x7f0d0038;

    public static int layoutIdF = 0x7f0d009a;

    public static int layoutIdG = 0x7f0d009b;

    public static int layoutIdH = 0x7f0d009c;

    public static int layoutIdI = 0x7f0d009d;

    public static int layoutIdJ = 0x7f0d009e;

    public static int layoutIdK = 0x7f0d0106;

    public static int layoutIdL = 0x7f0d0107;

    public static int layoutIdM = 0x7f0d010d;

    public static int layoutIdN = 0x7f0d010e;

    public static int layoutIdO = 0x7f0d010f;

    public static int layoutIdP = 0x7f0d0110;

    public static int layoutIdQ = 0x7f0d0111;

    public static int layoutIdR = 0x7f0d0112;

    public static int layoutIdS = 0x7f0d0113;

    public static int layoutIdT = 0x7f0d0114;

    public static int layoutIdU = 0x7f0d0117;

    /**
     * SecurityActivity inflates this layout and then looks up its toolbar, both switches, the
     * timeout layout and the radio group. Every one of those view ids must exist in it, because
     * the activity dereferences each lookup without a null check.
     */
    public static int layoutIdV = 0x7f0d0118;

    public static int layoutIdW = 0x7f0d011e;

    public static int layoutIdX = 0x7f0d011f;

    public static int layoutIdY = 0x7f0d0124;

    public static int layoutIdZ = 0x7f0d0144;

    /**
     * Each of these fields takes its value from the R.layout entry with the same name plus a phnx_
     * prefix, so these ids follow the resources when they are rebuilt.
     */
    public static int accountItemLayout = R.layout.phnx_account_item_layout;
    public static int accountPickerLayout = R.layout.phnx_account_picker_layout;
    public static int activityAccountInfo = R.layout.phnx_activity_account_info;
    public static int activityAuth = R.layout.phnx_activity_auth;
    public static int addAccountLayout = R.layout.phnx_add_account_layout;
    public static int animatedFragmentLayoutId = R.layout.phnx_animated_fragment_layout_id;
    public static int appLockLayout = R.layout.phnx_app_lock_layout;
    public static int footerLayout = R.layout.phnx_footer_layout;
    public static int headerLayout = R.layout.phnx_header_layout;
    public static int itemLayout = R.layout.phnx_item_layout;
    public static int photoOptionItem = R.layout.phnx_photo_option_item;
    public static int progressLayout = R.layout.phnx_progress_layout;
    public static int progressiveRegLayout = R.layout.phnx_progressive_reg_layout;
    public static int signInLayout = R.layout.phnx_sign_in_layout;
    public static int tutorialLayout = R.layout.phnx_tutorial_layout;
}
