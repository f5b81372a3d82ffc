package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * View identifiers passed to findViewById and to RelativeLayout rules. Each value must equal the
 * id of the view in the inflated layout, or the lookup returns null.
 */
public final class ViewIds {
    public static int viewIdUpA = 2131361932;
    public static int viewIdUpA0 = 2131363051;
    public static int viewIdUpB = 2131361933;
    public static int viewIdUpC = 2131361934;
    public static int viewIdUpD = 2131361944;
    public static int viewIdUpE = 2131361945;
    public static int viewIdUpF = 2131361946;
    public static int viewIdUpG = 2131361947;
    public static int viewIdUpH = 2131361948;
    public static int nextButton = 2131361999;
    public static int skipButton = 2131362035;
    public static int removeBadgeIcon = 2131362057;
    public static int viewIdUpL = 2131362227;
    public static int viewIdUpM = 2131362268;
    public static int dotOne = 2131362468;
    public static int dotTwo = 2131362469;
    public static int viewIdUpP = 2131362572;
    public static int viewIdUpQ = 2131362573;
    public static int viewIdUpR = 2131362574;
    public static int viewIdUpS = 2131362575;
    public static int viewIdUpT = 2131362576;
    public static int viewIdUpU = 2131362577;
    public static int viewIdUpV = 2131362578;
    public static int viewIdUpW = 2131362579;
    public static int viewIdUpX = 2131362580;
    public static int viewIdUpY = 2131362581;
    public static int viewIdUpZ = 2131362585;
    /**
     * Also a START_OF anchor for the account row, so the view must be a sibling in the same
     * RelativeLayout.
     */
    public static int signOutIcon = 2131361849;
    public static int viewIdA0 = 2131362586;
    public static int viewIdB0 = 2131362587;
    public static int viewIdC0 = 2131362588;
    public static int viewIdD0 = 2131362589;
    public static int viewIdE0 = 2131362590;
    public static int viewIdF0 = 2131362591;
    public static int viewIdG0 = 2131362592;
    public static int viewIdH0 = 2131362594;
    public static int viewIdI0 = 2131362597;
    public static int viewIdJ0 = 2131362598;
    public static int viewIdK0 = 2131362599;
    public static int viewIdL0 = 2131362600;
    public static int viewIdM0 = 2131362601;
    public static int viewIdN0 = 2131362602;
    public static int viewIdO0 = 2131362603;
    public static int viewIdP0 = 2131362605;
    public static int viewIdQ0 = 2131362606;
    public static int viewIdR0 = 2131362607;
    public static int viewIdS0 = 2131362646;
    public static int viewIdT0 = 2131362691;
    public static int viewIdU0 = 2131362876;
    public static int viewIdV0 = 2131362891;
    public static int viewIdW0 = 2131362892;
    public static int viewIdX0 = 2131362899;
    public static int viewIdY0 = 2131362900;
    public static int viewIdB = 2131361851;
    public static int viewIdC = 2131361852;
    public static int rootCoordinator = 2131361854;
    public static int viewIdE = 2131361855;
    public static int viewIdF = 2131361856;
    public static int viewIdG = 2131361857;
    public static int viewIdH = 2131361858;
    public static int viewIdI = 2131361859;
    public static int nameText = 2131361861;
    public static int viewIdK = 2131361862;
    public static int viewIdZ = 2131361931;
    public static int viewIdL = 2131361864;
    public static int manageButton = 2131361865;
    public static int viewIdN = 2131361867;
    public static int viewIdO = 2131361868;
    public static int viewIdP = 2131361869;
    public static int viewIdQ = 2131361870;
    public static int viewIdR = 2131361871;
    public static int titleText = 2131361873;
    public static int rowLayout = 2131361876;
    public static int avatarImage = 2131361878;
    /**
     * Also a START_OF anchor for the account row, with the same sibling requirement.
     */
    public static int selectView = 2131361879;
    public static int viewIdW = 2131361880;
    /**
     * onCheckedChanged compares the sender's id against this value.
     */
    public static int toggleSwitch = 2131361884;
    public static int emailText = 2131361885;
    public static int viewPager = 2131363044;

    public static int accountImage = R.id.phnx_account_image;
    public static int accountImageEdit = R.id.phnx_account_image_edit;
    public static int accountImageProgress = R.id.phnx_account_image_progress;
    public static int accountInfoList = R.id.phnx_account_info_list;
    public static int accountList = R.id.phnx_account_list;
    public static int accountName = R.id.phnx_account_name;
    public static int accountUsername = R.id.phnx_account_username;
    public static int account_alert = R.id.phnx_account_alert;
    public static int account_arrow = R.id.phnx_account_arrow;
    public static int account_check_mark = R.id.phnx_account_check_mark;
    public static int account_email = R.id.phnx_account_email;
    public static int account_end_anchor = R.id.phnx_account_end_anchor;
    public static int account_info = R.id.phnx_account_info;
    public static int account_name = R.id.phnx_account_name;
    public static int account_names = R.id.phnx_account_names;
    public static int account_profile_image = R.id.phnx_account_profile_image;
    public static int account_sign_in = R.id.phnx_account_sign_in;
    public static int account_sign_in_sign_up = R.id.phnx_account_sign_in_sign_up;
    public static int alertMessage = R.id.phnx_alert_message;
    public static int alertSubtitle = R.id.phnx_alert_subtitle;
    public static int closeButton = R.id.phnx_close_button;
    public static int closeButtonId = R.id.phnx_close_button_id;
    public static int fadeViewId = R.id.phnx_fade_view_id;
    public static int fifteenMinutesId = R.id.phnx_fifteen_minutes_id;
    public static int fifteenSecondsId = R.id.phnx_fifteen_seconds_id;
    public static int fiveMinutesId = R.id.phnx_five_minutes_id;
    public static int footerText = R.id.phnx_footer_text;
    public static int instructionsLayoutId = R.id.phnx_instructions_layout_id;
    public static int instructionsTextId = R.id.phnx_instructions_text_id;
    public static int item_icon = R.id.phnx_item_icon;
    public static int item_icon_background = R.id.phnx_item_icon_background;
    public static int item_label = R.id.phnx_item_label;
    public static int messageText = R.id.phnx_message_text;
    public static int oneHourId = R.id.phnx_one_hour_id;
    public static int oneMinuteId = R.id.phnx_one_minute_id;
    public static int progressBarId = R.id.phnx_progress_bar_id;
    public static int promptText = R.id.phnx_prompt_text;
    public static int rejectButton = R.id.phnx_reject_button;
    public static int scaleViewId = R.id.phnx_scale_view_id;
    public static int scanQrButton = R.id.phnx_scan_qr_button;
    public static int scanSurfaceId = R.id.phnx_scan_surface_id;
    public static int thirtyMinutesId = R.id.phnx_thirty_minutes_id;
    public static int toolbar = R.id.phnx_toolbar;
    public static int toolbarTitle = R.id.phnx_toolbar_title;
    public static int unlockButton = R.id.phnx_unlock_button;
    public static int webViewId = R.id.phnx_web_view_id;
}
