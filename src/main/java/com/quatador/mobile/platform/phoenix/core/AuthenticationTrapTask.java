/*
 * Fetches a user's authentication trap policy from the server and reports it through TrapCallback.
 * doInBackground checks the account and waits for its credentials, then runs verifyTrap.
 * verifyTrap checks whether a FIDO platform authenticator is available, requests the traps
 * endpoint with that flag, and parses the reply. A 401 or 403 on the first attempt goes to
 * retryWithRefresh, which exchanges credentials and calls verifyTrap again with retries turned
 * off, so at most one retry happens.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import org.json.JSONException;

class AuthenticationTrapTask extends AsyncTask<Object, Void, Void> {
    /**
     * Sixty seconds: how long doInBackground waits for credentials before the first attempt.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(1);
    private final TrapCallback callback;

    interface TrapCallback {
        /**
         * Called with 2 when the account is missing, inactive or has no identity access token, and
         * with 1 when the reply is not valid JSON. Otherwise it gets the HTTP status code, or the
         * code passed up by a failed credential exchange.
         */
        void onError(int i);

        void onSuccess(FidoTrapPolicy fidoTrapPolicy);
    }

    AuthenticationTrapTask(TrapCallback trapCallback) {
        this.callback = trapCallback;
    }

    private String buildTrapsUrl(Context context, boolean paSupported, ServerConfig serverConfig) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(serverConfig.getHost()).appendEncodedPath("api/v1/users/me/settings/authentication/traps").appendQueryParameter("context", "mobile").appendQueryParameter("isPaSupported", String.valueOf(paSupported));
        return new ApiUriBuilder(builder).buildBaseUri(context).build().toString();
    }

    private static void handleAvailabilityResult(boolean[] available, ConditionVariable conditionVariable, Task task) {
        // If the task failed or returned null, available[0] stays false. The condition is opened
        // in every case so the waiting thread is released.
        if (task.isSuccessful() && task.getResult() != null) {
            available[0] = ((Boolean) task.getResult()).booleanValue();
        }
        conditionVariable.open();
    }

    @Override // android.os.AsyncTask
    protected Void doInBackground(Object... params) {
        Context context = (Context) params[0];
        String userName = (String) params[1];
        Object serverKeyArg = params[2];
        // A missing or non-String server key becomes an empty string.
        String serverKey = serverKeyArg instanceof String ? (String) serverKeyArg : "";
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(userName);
        if (accountSession == null || !accountSession.isActive() || TextUtils.isEmpty(accountSession.getIdentityAccessToken())) {
            this.callback.onError(2);
        } else {
            accountSession.waitForCredentials(context, DEFAULT_TIMEOUT_SECONDS);
            verifyTrap(context, userName, true, serverKey);
        }
        return null;
    }

    com.google.android.gms.fido.fido2.Fido2ApiClient getFidoClient(Context context) {
        return com.google.android.gms.fido.Fido.getFido2ApiClient(context);
    }

    Headers buildHeaders(Context context, AccountSession accountSession) {
        return DebugBucketHeaders.addDebugBucketHeader(context, Headers.of(accountSession.getAuthHeaders(context)).newBuilder());
    }

    void retryWithRefresh(final Context context, final String userName, final String serverKey) {
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(userName);
        if (accountSession == null || !accountSession.isActive() || TextUtils.isEmpty(accountSession.getIdentityAccessToken())) {
            this.callback.onError(2);
        } else {
            // On success, verifyTrap runs again with allowRetry false, so a second 401 or 403 is
            // reported as an error rather than looping.
            accountSession.exchangeCredentials(context, new SuccessCallback() {
                @Override // com.quatador.mobile.platform.phoenix.core.SuccessCallback
                public void onError(int i) {
                    AuthenticationTrapTask.this.callback.onError(i);
                }

                @Override // com.quatador.mobile.platform.phoenix.core.SuccessCallback
                public void onSuccess() {
                    AuthenticationTrapTask.this.verifyTrap(context, userName, false, serverKey);
                }
            });
        }
    }

    boolean isFidoAvailable() {
        return FidoCredentialProvider.hasFidoMethod("isUserVerifyingPlatformAuthenticatorAvailable");
    }

    void verifyTrap(final Context context, final String userName, boolean allowRetry, final String serverKey) {
        ServerConfig serverConfig = InstanceCache.INSTANCE.getOrCreate(context, serverKey);
        AccountSession accountSession = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(userName);
        if (accountSession == null || !accountSession.isActive() || TextUtils.isEmpty(accountSession.getIdentityAccessToken())) {
            this.callback.onError(2);
            return;
        }
        if (allowRetry) {
            // Only the first attempt calls waitForCredentials here, passing 0L. The retry path
            // runs after a successful credential exchange and skips it.
            accountSession.waitForCredentials(context, 0L);
        }
        // A one-element array lets the completion listener write its result where this method can
        // read it.
        boolean[] available = {false};
        checkFidoAvailability(context, available);
        try {
            String trapsUrl = buildTrapsUrl(context, available[0], serverConfig);
            // The request carries the session's auth headers plus whatever DebugBucketHeaders
            // adds. Callbacks run on the thread executing verifyTrap, which on the first attempt
            // is the background thread.
            this.callback.onSuccess(FidoTrapPolicy.parse(AccountHttpClient.getInstance(context).get(context, trapsUrl, buildHeaders(context, accountSession))));
        } catch (HttpResponseException e) {
            int responseCode = e.getResponseCode();
            // On an auth failure, refresh the credentials once and try again.
            if (allowRetry && (403 == responseCode || 401 == responseCode)) {
                retryWithRefresh(context, userName, serverKey);
            } else {
                this.callback.onError(responseCode);
            }
        } catch (JSONException e) {
            // A reply that FidoTrapPolicy.parse rejects as JSON is reported as error 1, without a
            // retry.
            this.callback.onError(1);
        }
    }

    void checkFidoAvailability(Context context, boolean[] available) {
        // When the availability method is missing, the check is skipped and logged, and the
        // request sends isPaSupported=false.
        if (!isFidoAvailable()) {
            available[0] = false;
            Telemetry.getInstance().logMessage("phnx_fido_api_unavailable", "phnx_fido_api_unavailable_trap");
        } else {
            Task task = getFidoClient(context).isUserVerifyingPlatformAuthenticatorAvailable();
            // block() has no timeout. Task listeners added without an executor run on the main
            // thread, so calling this from the main thread would never return.
            final ConditionVariable conditionVariable = new ConditionVariable();
            task.addOnCompleteListener(result -> handleAvailabilityResult(available, conditionVariable, result));
            // Wait until the availability check has completed.
            conditionVariable.block();
        }
    }
}
