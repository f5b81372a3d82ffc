/*
 * Runs one sign-in journey and returns its outcome to the caller. On first creation, startAuthFlow
 * collects the launch parameters and builds an authorization request through AuthHelper. It then
 * launches AuthWebViewActivity for a result. When a redirect comes back through onActivityResult
 * or onNewIntent, handleNewIntent passes it to AuthHelper, whose callback onAuthResult logs
 * telemetry and either finishes at once or, for code 9001, shows an error dialog whose button
 * finishes. finishWithResult records the signed-in username and adds the federatedIdp flag before
 * setting the result. Origin data, xphxattr, regType, redirect and stop flags and the AuthHelper
 * request state are carried across recreation in the instance bundle.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import app.util2.Utils;

public class AuthActivity extends BaseActivity {
    /**
     * Single-action hook run after the error dialog's button is pressed; showAuthErrorDialog uses
     * it to finish with the pending result code and data.
     */
    private interface DialogCallback {
        void onConfirm();
    }

    /**
     * Start empty and are replaced from the stored deeplink's query in startAuthFlow (a key absent
     * from that query yields null); completeLoginAfterDeeplink falls back to reparsing the
     * deeplink when they are empty.
     */
    private String desktopSessionId = "";
    private String username = "";
    /**
     * Holds the caller's "prompt" query parameter, reported as p_flow_type in the start, redirect
     * and result events.
     */
    private String promptFlowType;
    private AuthManager accountStore;

    /**
     * Stamped in startSignInRedirect; on success onAuthResult reports the elapsed milliseconds as
     * p_dur.
     */
    private long startTimeMillis;

    /**
     * Passed to Telemetry.putOrigin to seed each event map in this class.
     */
    String originData;
    /**
     * Holds the caller's xphxattr query parameter, attached to events as c_str3.
     */
    String xphxAttr;
    /**
     * Set once a redirect intent is handled and carried through the saved instance bundle.
     */
    boolean redirected;
    /**
     * The specId chosen in startAuthFlow, forwarded to the web view and logged with the result.
     */
    String regType;
    AuthHelper authHelper;
    /**
     * Set by onPause and onStop and carried through the saved instance bundle.
     */
    boolean authActivityStopped;
    // We need this boolean federatedIdp flag sent to the host signin activity
    // in the part of the result data that we send to it at finishWithResult()
    boolean federatedIdp = false;

    private SharedPreferences getPrefs() {
        return AuthUtils.AppLockPrefs.getPhoenixPrefs(getApplicationContext());
    }

    /**
     * Called from onAuthResult before it branches on the code. Only a RESULT_OK result tries to
     * finish the deeplink login. Afterwards, for every code, the stored deeplink and its shown
     * flag are deleted once at least one account exists, so the deeplink persists only while no
     * account is present.
     */
    private void clearDeeplinkOnResult(int code, Intent data) {
        if (code == RESULT_OK)
            completeLoginAfterDeeplink(data);

        if (accountStore.getAllAccounts().size() > 0 && getPrefs().contains("app_authenticator_deeplink")) {
            // clear deeplink and flag if accounts exist
            getPrefs().edit().remove("app_authenticator_deeplink").remove("app_authenticator_deeplink_shown").apply();
        }
    }

    /**
     * Resolves the username and desktop session from the fields, reparsing the stored deeplink
     * only when the username field is empty. Example: empty username field and stored deeplink
     * "...?username=a&desktopSessionID=s" give ("a", "s"). With a non-empty username field the
     * parameter map stays empty, so an empty session id gets no fallback and nothing is enqueued.
     */
    private void completeLoginAfterDeeplink(Intent data) {
        String username = this.username;
        String saved = getPrefs().getString("app_authenticator_deeplink", "");
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(username) && !TextUtils.isEmpty(saved)) {
            params = PhoenixUtils.parseQueryParameters(Uri.parse(saved));
            username = params.get("username");
        }
        String desktopSession = desktopSessionId;
        if (TextUtils.isEmpty(desktopSession) && !params.isEmpty()) {
            desktopSession = params.get("desktopSessionID");
        }
        // Enqueues the device callback worker only when both values are non-empty and the username
        // equals the result intent's "username" extra, so signing in as another account leaves the
        // deeplink session uncompleted.
        if (!TextUtils.isEmpty(username) && username != null && !TextUtils.isEmpty(desktopSession) && desktopSession != null && username.equals(data.getStringExtra("username"))) {
            Telemetry.getInstance().logEvent("phnx_completed_login_after_dynamic_link_download", null);
            AppAuthenticatorDeviceCallbackWorker.enqueueWork(getApplicationContext(), username, desktopSession);
        }
    }

    private void startSignInRedirect(Uri redirectUri) {
        // Report time it takes for user to complete auth journey in the browser,
        // exchange the auth code for tokens and report result to caller
        startTimeMillis = System.currentTimeMillis();

        // Logs the redirect event with origin, flow type, app-link and c_str3 attributes, then
        // hands the redirect URI to AuthHelper, which reports back through onAuthResult.
        Map<String, Object> map = Telemetry.putOrigin(null, originData);
        if (!TextUtils.isEmpty(promptFlowType)) {
            map.put("p_flow_type", promptFlowType);
        }

        if (AuthUtils.hasIdpTopLevelDomain(this)) {
            map.put("pl1", "useAppLink");
        }
        if (!TextUtils.isEmpty(xphxAttr)) {
            map.put("c_str3", xphxAttr);
        }
        Telemetry.getInstance().logEvent("phnx_sign_in_redirect", map);
        authHelper.handleAuthResponse(this, redirectUri, this::onAuthResult);
    }

    /**
     * A null error logs the failure without error fields. In every case the error dialog follows,
     * and its button finishes with code 9001 and the given data.
     */
    private void reportSignInFailure(Intent data,
                                     Map<String, Object> map,
                                     AuthError error) {
        if (error != null) {
            int secondaryErrorCode;
            String errorDescription;
            if (error.isOAuthError()) {
                // OAuth errors are matched against AppAuth's authorization-request codes and
                // mapped to secondary codes 1 to 8. Example: an INVALID_SCOPE code logs error_code
                // 5 and p_e_msg "Invalid scope". Any other OAuth code logs 9 with a "code: X,
                // desc: Y" message. Non-OAuth errors keep their own code and description.
                if (AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST.code == error.getErrorCode()) {
                    secondaryErrorCode = 1;
                    errorDescription = "Invalid request";
                } else if (AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT.code == error.getErrorCode()) {
                    secondaryErrorCode = 2;
                    errorDescription = "Unauthorized client";
                } else if (AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code == error.getErrorCode()) {
                    secondaryErrorCode = 3;
                    errorDescription = "Access denied";
                } else if (AuthorizationException.AuthorizationRequestErrors.UNSUPPORTED_RESPONSE_TYPE.code == error.getErrorCode()) {
                    secondaryErrorCode = 4;
                    errorDescription = "Unsupported response type";
                } else if (AuthorizationException.AuthorizationRequestErrors.INVALID_SCOPE.code == error.getErrorCode()) {
                    secondaryErrorCode = 5;
                    errorDescription = "Invalid scope";
                } else if (AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR.code == error.getErrorCode()) {
                    secondaryErrorCode = 6;
                    errorDescription = "Server error";
                } else if (AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE.code == error.getErrorCode()) {
                    secondaryErrorCode = 7;
                    errorDescription = "Temporarily unavailable";
                } else if (AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR.code == error.getErrorCode()) {
                    secondaryErrorCode = 8;
                    errorDescription = "Client error";
                } else {
                    secondaryErrorCode = 9;
                    errorDescription = String.format("code: %s, desc: %s", error.getErrorCode(), error.getErrorDescription());
                }
            } else {
                secondaryErrorCode = error.getErrorCode();
                errorDescription = error.getErrorDescription();
            }
            map.put("error_code", secondaryErrorCode);
            map.put("p_e_msg", errorDescription);
        }
        if (AuthUtils.hasIdpTopLevelDomain(this)) {
            map.put("pl1", "useAppLink");
        }
        Telemetry.getInstance().logEvent("phnx_sign_in_failure", map);
        showAuthErrorDialog(error, 9001, data);
    }

    private void showAuthErrorDialog(AuthError error, int resultCode, Intent data) {
        // Posted through runOnUiThread so callers on any thread can use it. AppAuth's general
        // network-error code selects the known-error message; any other error, or null, selects
        // the generic one.
        final DialogCallback callback = () -> onUiResult(resultCode, data);
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (error != null && AuthorizationException.GeneralErrors.NETWORK_ERROR.code == error.getErrorCode()) {
                    showErrorDialog(getString(StringResourceIds.knownAuthErrorMessage), callback);
                } else {
                    showErrorDialog(getString(StringResourceIds.genericAuthErrorMessage), callback);
                }
            }
        });
    }

    private void onUiResult(int resultCode, Intent data) {
        finishWithResult(resultCode, data);
    }

    /**
     * Handles the positive button click of the dialog.
     */
    private static void onDialogConfirm(Dialog dialog, DialogCallback callback, View view) {
        // Dismissed before the callback runs because the callback finishes the activity.
        dialog.dismiss();
        callback.onConfirm();
    }

    /**
     * Builds the auth parameter map in a fixed order. Stored deeplink parameters go in first. The
     * caller's custom parameters then overwrite any clashing keys. The specId resource override is
     * added only if neither supplied a specId. The merged map seeds AuthHelper, whose request URI
     * is sent to AuthWebViewActivity under request code 3333.
     */
    private void startAuthFlow() {
        Intent intent = getIntent();
        String originData = intent.getStringExtra("com.quatador.mobile.platform.phoenix.core.OriginData");
        String specId = null;
        @SuppressWarnings("unchecked")
        Map<String, String> customQueryParams = (Map<String, String>) intent.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams");
        Map<String, Object> request = Telemetry.putOrigin(null, originData);
        this.originData = originData;

        if (!Utils.isEmptyMap(customQueryParams) && customQueryParams.containsKey("xphxattr")) {
            xphxAttr = customQueryParams.get("xphxattr");
        }
        if (!TextUtils.isEmpty(xphxAttr)) {
            request.put("c_str3", xphxAttr);
        }

        Map<String, String> authParams = new HashMap<>();

        if (InitState.isInitialized()) {
            Telemetry.getInstance().logEvent("phnx_dynamic_link_not_processed_before_login", null);
        }

        // A stored deeplink seeds desktopSessionId, username and the auth parameters. It is
        // flagged as shown only when accounts already exist.
        if (getPrefs().contains("app_authenticator_deeplink")) {
            // flag deeplink shown if accounts exist
            if (accountStore.getAllAccounts().size() > 0) {
                AuthUtils.AppLockPrefs.putPhoenixBoolean(getApplicationContext(), "app_authenticator_deeplink_shown", true);
            }

            Map<String, String> deeplinkParams = PhoenixUtils.parseQueryParameters(Uri.parse(getPrefs().getString("app_authenticator_deeplink", "")));
            desktopSessionId = deeplinkParams.get("desktopSessionID");
            username = deeplinkParams.get("username");

            authParams.putAll(deeplinkParams);
        }

        // Merged after the deeplink values so caller-supplied keys win on a clash.
        if (!Utils.isEmptyMap(customQueryParams)) {
            promptFlowType = customQueryParams.get("prompt");
            if (!TextUtils.isEmpty(promptFlowType)) {
                request.put("p_flow_type", promptFlowType);
            }
            specId = customQueryParams.get("specId");
            authParams.putAll(customQueryParams);
        }

        // The local specId, and from it regType, comes only from the caller's parameters or this
        // override, never from the deeplink. Example: no caller specId and a non-empty override
        // resource give specId and regType equal to the override.
        String overrideSpecId = getString(StringResourceIds.specIdOverride);
        if (!TextUtils.isEmpty(overrideSpecId) && !authParams.containsKey("specId")) {
            specId = overrideSpecId;
            authParams.put("specId", overrideSpecId);
        }


        if (AuthUtils.hasIdpTopLevelDomain(this)) {
            request.put("pl1", "useAppLink");
        }
        // Cookie acceptance is recorded as pl2 before it is switched on. Reading it after
        // setAcceptCookie(true) would always report acceptCookie.
        CookieManager cookieMgr = CookieManager.getInstance();
        if (cookieMgr.acceptCookie()) {
            request.put("pl2", "acceptCookie");
        } else {
            request.put("pl2", "notAcceptCookie");
        }
        cookieMgr.setAcceptCookie(true);
        Telemetry.getInstance().logEvent("phnx_sign_in_start", request);

        // The service must be initialized before the request builder is used to produce the
        // sign-in URL below.
        authHelper = new AuthHelper(this, authParams);
        authHelper.initAuthService(this);
        regType = specId;
        Intent launchIntent = new Intent(this, AuthWebViewActivity.class);
        // The caller's login_hint is forwarded as the web view's userName extra.
        String loginHint = Utils.isEmptyMap(customQueryParams) ? null : customQueryParams.get("login_hint");
        if (!TextUtils.isEmpty(regType)) {
            launchIntent.putExtra("regType", regType);
        }
        if (!TextUtils.isEmpty(loginHint)) {
            launchIntent.putExtra("userName", loginHint);
        }
        launchIntent.putExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint", intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint"));

        Uri uri = authHelper.getAuthRequestBuilder().build().toUri();
        launchIntent.putExtra("url", uri.toString());
        launchIntent.setAction("phoenix_sign_in");
        // onActivityResult does not check this request code; it dispatches on the result code
        // alone.
        startActivityForResult(launchIntent, 3333);
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out and it always runs the
     * callback. If the activity is already finishing, the dialog is not shown and the callback
     * never runs.
     */
    private void showErrorDialog(String message, final DialogCallback callback) {
        final Dialog dialog = new Dialog(this);
        DialogUtils.setupOneButtonDialog(dialog, message, getString(StringResourceIds.dialogButtonText), (v) -> {
            onDialogConfirm(dialog, callback, v);
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Called from finishWithResult before the stored username is replaced. It looks up the account
     * for the currently stored username and, when one exists, runs its executeProfileTask with a
     * null second argument.
     */
    void clearPreviousSession() {
        String previousUser = getStoredUsername();
        if (!TextUtils.isEmpty(previousUser)) {
            AccountSession account = (AccountSession) AuthManager.getInstance(getApplicationContext()).getAccountByUsername(previousUser);
            if (account != null) {
                account.executeProfileTask(getApplicationContext(), null);
            }
        }
    }

    String getStoredUsername() {
        return AccountUtils.getCurrentUsername(getApplicationContext());
    }

    /**
     * Shared by onNewIntent and a successful onActivityResult. It reads the federatedIdp extra
     * that finishWithResult later returns to the caller. Without an AuthHelper it reports
     * AuthError 14 as a 9001 failure, which ends in the error dialog.
     */
    void handleNewIntent(Intent intent) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        redirected = true;
        Uri redirectUri = intent.getData();
        federatedIdp = intent.getBooleanExtra("com.quatador.mobile.platform.phoenix.core.AuthActivity.federatedIdp", false);
        if (authHelper != null) startSignInRedirect(redirectUri);
        else {
            AuthError error = new AuthError(14, "AuthHelper empty error: AuthHelper is null",
                    false);
            onAuthResult(9001, null, error);
        }
    }

    /**
     * Reached for any web view result other than RESULT_OK with data or RESULT_CANCELED, for
     * example RESULT_OK with null data.
     */
    void handleUnknownResult(int resultCode, Intent data) {
        Map<String, Object> request = new HashMap<>();
        if (!TextUtils.isEmpty(xphxAttr)) {
            request.put("c_str3", xphxAttr);
        }
        Telemetry.getInstance().logEvent("phnx_sign_in_unknown_result_error", request);
        finishWithResult(resultCode, data);
    }

    // Reports the outcome of the sign-in flow and finishes with the result
    void onAuthResult(int resultCode, Intent data, AuthError error) {
        // One map is built here and shared by every branch below.
        Map<String, Object> map = Telemetry.putOrigin(null, originData);

        if (AuthUtils.hasIdpTopLevelDomain(this)) {
            map.put("pl1", "useAppLink");
        }

        if (!TextUtils.isEmpty(promptFlowType)) {
            map.put("p_flow_type", promptFlowType);
        }

        if (!TextUtils.isEmpty(regType)) {
            map.put("regType", regType);
        }

        if (!TextUtils.isEmpty(xphxAttr)) {
            map.put("c_str3", xphxAttr);
        }
        // Runs before the branch, so deeplink cleanup happens for every result code.
        clearDeeplinkOnResult(resultCode, data);

        if (resultCode == RESULT_OK) {
            String regUsername = data.getStringExtra("expn");

            if (!TextUtils.isEmpty(regUsername)) {
                map.put("expn", regUsername);
            }
            Telemetry.getInstance().logEvent("phnx_sign_in_success", map);
            // p_dur is added after the success event is logged, so only the sampled timing event
            // carries it.
            map.put("p_dur", System.currentTimeMillis() - startTimeMillis);
            Telemetry.getInstance().logSampledEvent("phnx_exchange_code_for_token_time", map, 5);

            finishWithResult(resultCode, data);
        } else if (resultCode == 9001) {
            reportSignInFailure(data, map, error);
        } else if (resultCode == RESULT_CANCELED) {
            Telemetry.getInstance().logEvent("phnx_sign_in_user_canceled", map);
            finishWithResult(resultCode, data);
        } else {
            Telemetry.getInstance().logEvent("phnx_sign_in_failure", map);
            finishWithResult(resultCode, data);
        }
    }

    void finishWithResult(int resultCode, Intent data) {
        // we update CurrentUsername only when successful auth
        if (data != null) {
            String curUsername = data.getStringExtra("username");
            if (!TextUtils.isEmpty(curUsername)) {
                clearPreviousSession();
                AccountUtils.setCurrentUsername(getApplicationContext(), curUsername);
            }
            // The flag is attached to any non-null data, whatever the result code; with null data
            // the caller receives no extras.
            data.putExtra("federatedIdp", federatedIdp);
        }

        setResult(resultCode, data);
        finish();
    }

    /**
     * Finishes the current activity with a fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        // Applies the same fade used when a redirect arrives in handleNewIntent.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // Browser flow has finished and redirect url with appended auth info
            // should have been received
            handleNewIntent(data);
        } else if (resultCode == RESULT_CANCELED) {
            // The sign-in web view was closed by the user, so report a user cancel
            onAuthResult(RESULT_CANCELED, null, null);
        } else {
            handleUnknownResult(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutAndViewIds.activityAuth);

        // On recreation the fields are restored and AuthHelper is rebuilt from the request state
        // written by onSaveInstanceState instead of starting a new flow. A JSON parse failure is
        // reported as AuthError 15 with code 9001.
        accountStore = (AuthManager) AuthManager.getInstance(this);

        if (bundle != null) {
            originData = bundle.getString("com.quatador.mobile.platform.phoenix.core.OriginData");
            xphxAttr = bundle.getString("com.quatador.mobile.platform.phoenix.core.AuthActivity.xphxattr");
            redirected =
            bundle.getBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.Redirected", false);
            regType = bundle.getString("com.quatador.mobile.platform.phoenix.core.AuthActivity.RegType");
            authActivityStopped = bundle.getBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.AuthActivityStopped", false);
            try {
                authHelper = new AuthHelper(bundle);
                authHelper.initAuthService(this);
            } catch (JSONException e) {
                PhoenixUtils.Logger2.debug("AuthActivity", "Exception while parsing auth request as a json string:" + e);
                AuthError error = new AuthError(15,
                        "AuthHelper init failed because of JSON Exception",
                        false);
                onAuthResult(9001, null, error);
            }
        } else {
            startAuthFlow();
        }
    }

    @Override
    protected void onDestroy() {
        // AuthHelper exists only after startAuthFlow or a restore has created it.
        if (authHelper != null) {
            authHelper.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The redirect is handled before the superclass sees the intent.
        handleNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        authActivityStopped = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Request state is written only when an AuthHelper exists.
        if (authHelper != null) authHelper.saveAuthRequestState(bundle);
        bundle.putString("com.quatador.mobile.platform.phoenix.core.OriginData", originData);
        bundle.putString("com.quatador.mobile.platform.phoenix.core.AuthActivity.xphxattr", xphxAttr);
        bundle.putBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.Redirected", redirected);
        bundle.putBoolean("com.quatador.mobile.platform.phoenix.core.AuthActivity.AuthActivityStopped", authActivityStopped);
        bundle.putString("com.quatador.mobile.platform.phoenix.core.AuthActivity.RegType", regType);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        authActivityStopped = true;
    }
}
