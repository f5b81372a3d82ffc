package com.quatador.mobile.platform.phoenix.core;

import app.util2.Utils;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared state for the sign-in and create-account builders. Subclasses set prompt in their
 * constructors and the setters fill the other fields before resolveIntent or buildAuthIntent reads
 * them.
 */
class AuthIntentBuilder {
    String loginHint;
    String prompt;
    Map<String, String> customQueryParams;
    boolean signInFromSettings;
    boolean skipAccountPicker = false;
    String specId;
    String phoneNumberHint;

    /**
     * Resolves the appropriate authentication intent based on available accounts and prompt type.
     *
     * @param context The application context
     * @return An Intent configured for authentication
     */
    public Intent resolveIntent(Context context) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        // A hint naming an unknown username (null account) or an active account falls through to
        // the deeplink and picker checks below.
        if (!TextUtils.isEmpty(loginHint)) {
            Account2 account = authManager.getAccountByUsername(loginHint);
            // if the account is not active, pass the loginHint to show the login activity
            if (account != null && !account.isActive()) {
                return buildAuthIntent(context);
            }
        }
        // if the app authenticator deeplink exists and its account is signed in, perform a direct callback
        if ((AuthUtils.AppLockPrefs.getPhoenixPrefs(context).contains("app_authenticator_deeplink"))) {
            Map<String, String> callbackParams = PhoenixUtils.parseQueryParameters(Uri.parse(AuthUtils.AppLockPrefs.getPhoenixPrefs(context).getString("app_authenticator_deeplink", "")));
            String userName = callbackParams.get("username");
            String desktopSessionId = callbackParams.get("desktopSessionID");
            // Both username and desktopSessionID must be present, or the stored deeplink has no
            // effect on routing.
            if (userName != null && desktopSessionId != null) {
                Account2 existingAccount = authManager.findAccountByUsername(userName);
                if (existingAccount != null && existingAccount.isActive()) {
                    // Enqueuing does not return early, so the flow continues and may still open
                    // the account picker.
                    AppAuthenticatorDeviceCallbackWorker.enqueueWork(context, userName, desktopSessionId);
                } else {
                    // account is not signed in, skip picker and have user login with this account
                    skipAccountPicker = true;
                    if (TextUtils.isEmpty(loginHint)) {
                        loginHint = userName;
                    }
                }
            }
        }
        // The picker opens only when at least one account exists. It receives specId as a
        // pass-through extra but never loginHint or the custom query params.
        if (!skipAccountPicker && !authManager.getAllAccounts2().isEmpty()) {
            Intent accountPickerIntent = new Intent(context, AccountPickerActivity.class);
            if (!TextUtils.isEmpty(specId)) {
                accountPickerIntent.putExtra("specIdPassThrough", specId);

            }
            return accountPickerIntent;
        }
        return buildAuthIntent(context);
    }

    /**
     * Validates that required configuration arguments are present.
     *
     * @param context The application context
     * @throws IllegalArgumentException if required parameters are missing
     */
    void validateArguments(Context context){
        ServerConfig serverConfig = new ServerConfig(context);
        if (app.util2.Utils.isNullOrBlankOrNullText(serverConfig.getHost())) {
            throw new IllegalArgumentException("Identity provider is missing");
        }
        if (app.util2.Utils.isNullOrBlankOrNullText(serverConfig.getClientId())) {
            throw new IllegalArgumentException("Client Id is missing");
        }
        if (app.util2.Utils.isEmptyUri(serverConfig.getCallbackUri())) {
            throw new IllegalArgumentException("Redirect Uri is missing");
        }
    }

    Intent buildAuthIntent(Context context){

        // Throws IllegalArgumentException before any intent is built if host, client id or
        // callback URI is missing.
        validateArguments(context);

        Context appContext = context.getApplicationContext();

        // build AuthActivity intent
        Intent authIntent = new Intent(appContext, AuthActivity.class);
        authIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "app");

        // A null or empty map is replaced by a new HashMap. A non-empty map is written into
        // directly, so the caller's map gains login_hint, specId and prompt.
        if (app.util2.Utils.isEmptyMap(customQueryParams)) {
            customQueryParams = new HashMap<>();
        }

        if (!TextUtils.isEmpty(loginHint)) {
            customQueryParams.put("login_hint", loginHint);
        }

        if (!TextUtils.isEmpty(specId)) {
            customQueryParams.put("specId", specId);
        }

        // Put even when prompt is null. The subclasses shown set it to "login" or "create".
        customQueryParams.put("prompt", prompt);

        // The cast throws ClassCastException if the caller supplied a Map type that is not
        // Serializable.
        authIntent.putExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams", (Serializable) customQueryParams);
        authIntent.putExtra("com.quatador.mobile.platform.phoenix.corelaunched_sign_in_from_setting", signInFromSettings);

        if (phoneNumberHint != null && !phoneNumberHint.isEmpty()) {
            authIntent.putExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint", phoneNumberHint);
        }

        return authIntent;
    }
}
