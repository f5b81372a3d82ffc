/*
 * Holds integer string resource ids in public static fields that any code can reassign. The fields
 * up to stringIdZ0 are hex literals written into the source. The named fields after them copy
 * their values from R.string when the class is initialized. Callers pass these fields to getString
 * or getResources().getString to get the text. QrScannerActivity, for example, uses stringIdE as
 * its no-barcode marker and the H0/G0 and P0/O0 pairs for its error dialogs.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class StringResourceIds {

    /**
     * These literal ids do not follow the resource table, so each one must still match its string
     * whenever resources are rebuilt. The Up and Up-0 names come in pairs, but the values are not
     * ordered by name.
     */
    public static int stringIdUpA = 0x7f13036a;

    public static int stringIdUpA0 = 0x7f1303bc;

    public static int stringIdUpB = 0x7f13036b;

    public static int stringIdUpB0 = 0x7f1303bd;

    public static int stringIdUpC = 0x7f13036c;

    public static int stringIdUpC0 = 0x7f1303be;

    public static int stringIdUpD = 0x7f13036d;

    public static int stringIdUpD0 = 0x7f1303bf;

    public static int stringIdUpE = 0x7f13036e;

    public static int stringIdUpE0 = 0x7f1303c0;

    public static int stringIdUpF = 0x7f13036f;

    public static int stringIdUpF0 = 0x7f1303c1;

    public static int stringIdUpG = 0x7f130370;

    public static int stringIdUpG0 = 0x7f1303c2;

    public static int stringIdUpH = 0x7f130371;

    public static int stringIdUpH0 = 0x7f1303c3;

    public static int stringIdUpI = 0x7f130372;

    public static int stringIdUpI0 = 0x7f1303c4;

    public static int stringIdUpJ = 0x7f130373;

    public static int stringIdUpJ0 = 0x7f1303c5;

    public static int stringIdUpK = 0x7f130375;

    public static int stringIdUpK0 = 0x7f1303c6;

    public static int stringIdUpL = 0x7f130376;

    public static int stringIdUpL0 = 0x7f1303c7;

    public static int stringIdUpM = 0x7f130377;

    public static int stringIdUpM0 = 0x7f1303c8;

    public static int stringIdUpN = 0x7f130378;

    public static int stringIdUpN0 = 0x7f130489;

    public static int stringIdUpO = 0x7f13037b;

    public static int stringIdUpO0 = 0x7f1304fd;

    public static int stringIdUpP = 0x7f13037c;

    public static int stringIdUpQ = 0x7f13037d;

    public static int stringIdUpR = 0x7f13037e;

    public static int stringIdUpS = 0x7f13037f;

    public static int stringIdUpT = 0x7f130380;

    public static int stringIdUpU = 0x7f130381;

    public static int stringIdUpV = 0x7f130383;

    public static int stringIdUpW = 0x7f130384;

    public static int stringIdUpX = 0x7f130387;

    public static int stringIdUpY = 0x7f130389;

    public static int stringIdUpZ = 0x7f13038c;

    /**
     * These are literal ids like the group above. The suffixed and unsuffixed letters are separate
     * resources with unrelated values.
     */
    public static int stringIdA = 0x7f130005;

    public static int stringIdA0 = 0x7f13038e;

    public static int stringIdB = 0x7f130006;

    public static int stringIdB0 = 0x7f13038f;

    public static int stringIdC = 0x7f13002b;

    public static int stringIdC0 = 0x7f130390;

    public static int stringIdD = 0x7f130096;

    public static int stringIdD0 = 0x7f130391;

    /**
     * extractBarcodeValue returns this text when a frame has no barcode, and the detection
     * callback compares against it. Its text therefore has to differ from any value a real scan
     * could produce.
     */
    public static int stringIdE = 0x7f130307;

    public static int stringIdE0 = 0x7f130393;

    public static int stringIdF = 0x7f13034b;

    public static int stringIdF0 = 0x7f130394;

    public static int stringIdG = 0x7f13034c;

    public static int stringIdG0 = 0x7f130395;

    public static int stringIdH = 0x7f13034d;

    /**
     * QrScannerActivity passes stringIdH0 first and stringIdG0 second to
     * showTitledMessageAndFinish when the camera permission is denied.
     */
    public static int stringIdH0 = 0x7f130396;

    public static int stringIdI = 0x7f13034e;

    public static int stringIdI0 = 0x7f130397;

    public static int stringIdJ = 0x7f13034f;

    public static int stringIdJ0 = 0x7f130398;

    public static int stringIdK = 0x7f130350;

    public static int stringIdK0 = 0x7f130399;

    public static int stringIdL = 0x7f130352;

    public static int stringIdL0 = 0x7f13039a;

    public static int stringIdM = 0x7f130353;

    public static int stringIdM0 = 0x7f13039b;

    public static int stringIdN = 0x7f130354;

    public static int stringIdN0 = 0x7f13039c;

    public static int stringIdO = 0x7f130355;

    /**
     * This is the second argument, after stringIdP0, in each camera or detector failure dialog in
     * QrScannerActivity.
     */
    public static int stringIdO0 = 0x7f13039d;

    public static int stringIdP = 0x7f130356;

    public static int stringIdP0 = 0x7f13039e;

    public static int stringIdQ = 0x7f130358;

    public static int stringIdQ0 = 0x7f1303a1;

    public static int stringIdR = 0x7f130359;

    public static int stringIdR0 = 0x7f1303a2;

    public static int stringIdS = 0x7f13035b;

    public static int stringIdS0 = 0x7f1303a9;

    public static int stringIdT = 0x7f13035c;

    public static int stringIdT0 = 0x7f1303aa;

    public static int stringIdU = 0x7f13035d;

    public static int stringIdU0 = 0x7f1303ab;

    public static int stringIdV = 0x7f130360;

    public static int stringIdV0 = 0x7f1303ad;

    public static int stringIdW = 0x7f130362;

    public static int stringIdW0 = 0x7f1303ae;

    public static int stringIdX = 0x7f130363;

    public static int stringIdX0 = 0x7f1303af;

    public static int stringIdY = 0x7f130364;

    public static int stringIdY0 = 0x7f1303ba;

    public static int stringIdZ = 0x7f130365;

    public static int stringIdZ0 = 0x7f1303bb;

    /**
     * Despite the constant-style name, this field holds a resource id, not the key text. The key
     * has to be read through getString.
     */
    public static int KEY_DEBUG_BUCKET_OVERRIDE = R.string.phnx_key_debug_bucket_override;
    public static int accountDisabledDescription = R.string.phnx_account_disabled_description;
    public static int accountDisabledMessage = R.string.phnx_account_disabled_message;
    public static int accountEnabledDescription = R.string.phnx_account_enabled_description;
    public static int accountErrorDetail = R.string.phnx_account_error_detail;
    public static int accountErrorMessage = R.string.phnx_account_error_message;
    public static int accountInactiveError = R.string.phnx_account_inactive_error;
    public static int accountIsInactive = R.string.phnx_account_is_inactive;
    public static int accountPickerTitle = R.string.phnx_account_picker_title;
    public static int accountRowHint = R.string.phnx_account_row_hint;
    public static int accountSignedOutMessage = R.string.phnx_account_signed_out_message;
    public static int accountSignedOutTitle = R.string.phnx_account_signed_out_title;
    public static int airplaneModeError = R.string.phnx_airplane_mode_error;
    public static int appLockDescription = R.string.phnx_app_lock_description;
    public static int appLockMessage = R.string.phnx_app_lock_message;
    public static int appLockPrompt = R.string.phnx_app_lock_prompt;
    public static int appLockTitle = R.string.phnx_app_lock_title;
    public static int appLockedToast = R.string.phnx_app_locked_toast;
    public static int avatarDescription = R.string.phnx_avatar_description;
    public static int cameraPermissionDenied = R.string.phnx_camera_permission_denied;
    public static int cameraUnavailable = R.string.phnx_camera_unavailable;
    /**
     * This is the only field here that reads an R.string entry without the phnx_ prefix.
     */
    public static int cancel = R.string.cancel;
    public static int chooseFromGallery = R.string.phnx_choose_from_gallery;
    public static int defaultCallbackUrl = R.string.phnx_default_callback_url;
    public static int defaultClientId = R.string.phnx_default_client_id;
    public static int dialogButtonText = R.string.phnx_dialog_button_text;
    public static int editAccountsHeader = R.string.phnx_edit_accounts_header;
    public static int errorGeneral = R.string.phnx_error_general;
    public static int errorNoBrowser = R.string.phnx_error_no_browser;
    public static int errorNoNetwork = R.string.phnx_error_no_network;
    public static int genericAuthErrorMessage = R.string.phnx_generic_auth_error_message;
    public static int genericError = R.string.phnx_generic_error;
    public static int headerTitleFormat = R.string.phnx_header_title_format;
    public static int imageLoadFailed = R.string.phnx_image_load_failed;
    public static int knownAuthErrorMessage = R.string.phnx_known_auth_error_message;
    public static int mailFooterText = R.string.phnx_mail_footer_text;
    public static int manageAccountDescription = R.string.phnx_manage_account_description;
    public static int manageAccountsHeader = R.string.phnx_manage_accounts_header;
    public static int nameDescription = R.string.phnx_name_description;
    public static int networkError = R.string.phnx_network_error;
    public static int next = R.string.phnx_next;
    public static int noAccountMessage = R.string.phnx_no_account_message;
    public static int noAccountTitle = R.string.phnx_no_account_title;
    public static int noActionLabel = R.string.phnx_no_action_label;
    public static int qrErrorMessage = R.string.phnx_qr_error_message;
    public static int qrErrorTitle = R.string.phnx_qr_error_title;
    public static int qrNotEnabledMessage = R.string.phnx_qr_not_enabled_message;
    public static int qrNotEnabledTitle = R.string.phnx_qr_not_enabled_title;
    public static int removeAccountDescription = R.string.phnx_remove_account_description;
    public static int removeTooltipMessage = R.string.phnx_remove_tooltip_message;
    public static int serverPrefixKey = R.string.phnx_server_prefix_key;
    public static int signInDialogMessage = R.string.phnx_sign_in_dialog_message;
    public static int signInDialogNegative = R.string.phnx_sign_in_dialog_negative;
    public static int signInDialogPositive = R.string.phnx_sign_in_dialog_positive;
    public static int signInDialogTitle = R.string.phnx_sign_in_dialog_title;
    public static int specIdOverride = R.string.phnx_spec_id_override;
    public static int sslHandshakeError = R.string.phnx_ssl_handshake_error;
    public static int sslPeerUnverifiedError = R.string.phnx_ssl_peer_unverified_error;
    public static int takePhoto = R.string.phnx_take_photo;
    public static int toggleAccountDescription = R.string.phnx_toggle_account_description;
    public static int toggleOffDialogConfirm = R.string.phnx_toggle_off_dialog_confirm;
    public static int toggleOffDialogMessage = R.string.phnx_toggle_off_dialog_message;
    public static int toggleOffDialogTitle = R.string.phnx_toggle_off_dialog_title;
    public static int tutorialFinishButton = R.string.phnx_tutorial_finish_button;
    public static int tutorialNextButton = R.string.phnx_tutorial_next_button;
    public static int usernameDescription = R.string.phnx_username_description;
    public static int yesActionLabel = R.string.phnx_yes_action_label;
}
