/*
 * Shows the module's modal dialogs over an activity or context. Each show method builds a Dialog
 * and fills it through a DialogUtils setup call with string resources and click handlers. It then
 * sets whether back presses and outside touches cancel the dialog, and shows it, usually only
 * while the activity is not finishing. Button handlers dismiss the dialog and may also finish the
 * activity, open a system settings screen, or start sign-in. Sign-in logs a telemetry event and
 * launches the intent from SignInIntentBuilder for a result. showManageAccountsOrError chooses
 * between the settings prompt and an error message depending on whether airplane mode is on.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.HashMap;
import java.util.Map;

class DialogHelper {
    /**
     * Shows a prompt with two buttons. The first only dismisses; the second opens the system
     * Settings screen and then dismisses. The prompt cannot be cancelled, so the user has to
     * choose one of them.
     */
    static void showSettingsPrompt(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        DialogUtils.setupTextDialog(dialog,
                activity.getString(StringResourceIds.stringIdUpM),
                activity.getString(StringResourceIds.stringIdUpL),
                activity.getString(StringResourceIds.stringIdUpC),
                    new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each anonymous listener in this class passes the click to the imported
                        // hook before doing its own work.
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        dialog.dismiss();
                    }
                }, activity.getString(StringResourceIds.stringIdW),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Showing a dialog while its activity is finishing can throw because the window is going
        // away, so the dialog is skipped in that case.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    // Single-button dialog with a custom message
    static void showMessageDialog(final Activity activity, String message, final boolean finish) {
        Dialog dialog = new Dialog(activity);
        // The single button calls dismissAndMaybeFinish, so passing finish as true also closes the
        // activity.
        DialogUtils.setupOneButtonDialog(dialog,
                message,
                activity.getString(StringResourceIds.stringIdD0),
                v -> dismissAndMaybeFinish(dialog, finish, activity, v));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Like showMessageDialog with finish set to true, except that the click finishes the activity
     * without first checking isFinishing.
     */
    static void showMessageAndFinish(final Activity activity, String message) {
        final Dialog dialog = new Dialog(activity);
        DialogUtils.setupOneButtonDialog(dialog, message, activity.getString(StringResourceIds.stringIdD0),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows a title and a message with one labelled button that only dismisses. The dialog is
     * shown only if the activity is not finishing.
     */
    static void showTitledMessage(final Activity activity, String title, String message) {
        final Dialog dialog = new Dialog(activity);
        DialogUtils.setupTwoButtonDialog(dialog,
                title,
                message,
                activity.getString(StringResourceIds.stringIdD0),
                v -> dismissDialogOnly(dialog, v));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * A plain Context has no finishing state to check, so show runs unconditionally. The caller
     * has to supply a context that can host a dialog window.
     */
    static void showTitledMessageFromContext(Context context, String title, String message) {
        Dialog dialog = new Dialog(context);
        DialogUtils.setupTwoButtonDialog(dialog,
                title,
                message,
                context.getString(StringResourceIds.stringIdD0),
                v -> dismissDialogForContext(dialog, v));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * After the button dismisses the dialog, the activity is always finished, even if it is
     * already finishing.
     */
    static void showTitledMessageAndFinish(final Activity activity, String title, String message) {
        final Dialog dialog = new Dialog(activity);
        DialogUtils.setupTwoButtonDialog(dialog,
                title,
                message,
                activity.getString(StringResourceIds.stringIdD0),
                v -> dismissAndFinish(dialog, activity, v));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows an image alert with a cancel button and a sign-in button. Unlike the other dialogs
     * here, it can be cancelled by back press or an outside touch and is shown without a finishing
     * check.
     */
    static void showInvalidAccountAlert(final Activity activity, String loginHint) {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute to a colour resource id. The id stays 0 if the attribute
        // does not resolve to a resource.
        activity.getTheme().resolveAttribute(AttrIds.invalidAccountAlertTint, typedValue, true);
        // Stays 0 when the tint attribute is missing from the theme, and 0 is passed to the setup
        // call as is.
        int resId = typedValue.resourceId;
        // The map is built once here and captured by the sign-in lambda. The logged event
        // therefore carries the origin value and, when the app-link check passes, the pl1 flag.
        Map<String, Object> params = Telemetry.putOrigin(null,
                "invalid_account_alert");
        if (AuthUtils.hasIdpTopLevelDomain(activity)) {
            params.put("pl1", "useAppLink");
        }
        final String hintForLogin = loginHint;
        final Dialog dialog = new Dialog(activity);
        DialogUtils.setupStyledImageDialog(dialog, PhoenixResourceIds.resourceId02, resId,
                activity.getString(StringResourceIds.stringIdUpG0),
                activity.getString(StringResourceIds.stringIdUpK),
                activity.getString(StringResourceIds.stringIdUpC),
                v -> dismissOnCancel(dialog, v),
                activity.getString(StringResourceIds.stringIdUpE),
                v -> startSignInFromDialog(dialog, params, hintForLogin, activity, v));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * In airplane mode this shows the Settings prompt. Otherwise it shows an error message that
     * uses loginHint as its title.
     */
    static void showManageAccountsOrError(Activity activity, String loginHint) {
        if (AccountHttpClient.isAirplaneModeOn(activity)) {
            showSettingsPrompt(activity);
        } else {
            showTitledMessage(activity, loginHint, activity.getString(StringResourceIds.stringIdB0));
        }
    }

    static void showSecuritySettingsAlert(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        TypedValue typedValue = new TypedValue();
        // The image attribute is resolved against the dialog's own context theme, not the
        // activity's.
        dialog.getContext().getTheme().resolveAttribute(AttrIds.securityAlertImage, typedValue, true);
        DialogUtils.setupImageDialog(dialog,
                androidx.core.content.ContextCompat.getDrawable(activity, typedValue.resourceId),
                activity.getString(StringResourceIds.stringIdX0),
                activity.getString(StringResourceIds.stringIdUpC),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        // cancel() also fires any cancel listener registered on the dialog, which
                        // a plain dismiss() does not.
                        dialog.cancel();
                    }
                },
                activity.getString(StringResourceIds.stringIdW),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                        // The dialog is cancelled before the security settings screen is started,
                        // so it is not left open behind that screen.
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
        // Back press can cancel this alert, but a touch outside it cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The isFinishing check stops finish from being called a second time on an activity that is
     * already closing.
     */
    private static void dismissAndMaybeFinish(Dialog dialog, boolean finish, Activity activity, View v) {
        dialog.dismiss();
        if (finish && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * dismissDialogOnly, dismissDialogForContext and dismissOnCancel each take the dialog and the
     * clicked view, and they all only dismiss.
     */
    private static void dismissDialogOnly(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialogForContext(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissAndFinish(Dialog dialog, Activity activity, View v) {
        dialog.dismiss();
        activity.finish();
    }

    private static void dismissOnCancel(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The steps run in order: dismiss, log phnx_sign_in_start, build the sign-in intent, add the
     * origin extra, and launch. The activity's onActivityResult sees this launch under request
     * code 9000.
     */
    private static void startSignInFromDialog(Dialog dialog,
                                              Map<String, Object> params,
                                              String hint,
                                              Activity activity,
                                              View v) {
        dialog.dismiss();
        Telemetry.getInstance().logEvent("phnx_sign_in_start", params);
        SignInIntentBuilder builder = new SignInIntentBuilder();
        // A null hint leaves the builder without a login hint.
        if (hint != null) {
            builder.setLoginHint(hint);
        }
        final String deviceId = PhoenixUtils.DeviceInfo.getDeviceId(activity.getApplicationContext());
        Map<String, String> customParams = new HashMap<>();
        // The device id is sent as the xphxattr custom query parameter of the sign-in request.
        customParams.put("xphxattr", deviceId);
        final Intent intent = builder.setCustomQueryParams(customParams).buildIntent(activity);
        // Marks the sign-in as coming from manage_accounts in the intent extras.
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "manage_accounts");
        activity.startActivityForResult(intent, 9000);
    }
}
