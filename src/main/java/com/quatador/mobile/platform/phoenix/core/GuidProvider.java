/*
 * Holds app-instance credentials in a JSON object decrypted from the app-lock preferences and
 * serves them through the AccountInfo and Account2 interfaces, returning null for fields such as
 * username, email and display name. Each getter reads one string entry, with missing keys reading
 * as an empty string, and each setter writes one entry of the in-memory object. Token refresh goes
 * through doRefresh. Callers queue their callbacks in pendingCallbacks, and refreshInProgress lets
 * only one network refresh run at a time. onRefreshSuccess or onRefreshFailure then clears the
 * flag and answers every queued callback.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.SharedExecutor;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class GuidProvider implements AccountInfo, Account2 {

    final Context context;
    /**
     * Set by the first caller of doRefresh that gets past the guards, and cleared in
     * onRefreshSuccess or onRefreshFailure; callers arriving in between only queue their
     * callbacks.
     */
    final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    /**
     * Guarded by synchronizing on the list itself; filled by doRefresh and emptied when a refresh
     * finishes.
     */
    final List<SuccessCallback> pendingCallbacks = new ArrayList<>();
    /**
     * In-memory store for every credential entry, keyed by strings such as "guid" and
     * "refresh_token"; it starts empty when the stored JSON cannot be parsed.
     */
    JSONObject instanceData;

    GuidProvider(final Context context) {
        this.context = context;
        try {
            instanceData = loadInstanceData();
        } catch (JSONException e) {
            instanceData = new JSONObject();
        }
    }

    private JSONObject loadInstanceData() throws JSONException {
        String json =
                KeyStoreCipher.INSTANCE.decryptWithFallback(
                        context, AuthUtils.AppLockPrefs.getPhoenixString(context, "app_instance"));
        // An empty decrypted string means nothing was stored and gives an empty object. Other
        // non-JSON text throws JSONException, which the constructor also turns into an empty
        // object.
        return json.isEmpty() ? new JSONObject() : new JSONObject(json);
    }

    private void putValue(final String key, final String value) {
        try {
            // A JSONException from put is ignored, so a setter never fails for its caller.
            instanceData.put(key, value);
        } catch (JSONException ignore) {
        }
    }

    private String getValue(final String key) {
        // Missing keys read as an empty string, never null, which the numeric getters below turn
        // into 0.
        return instanceData.optString(key, "");
    }

    /**
     * Returns tokenExpiresIn as epoch time in seconds
     */
    @Override
    public long getTokenExpiry() {
        // Any parse failure, including the empty string of a missing entry, yields 0, which leaves
        // secondsToExpiry in needsRefresh far below zero.
        String expiry = getValue("cred_expiry_epoch");
        try {
            return Long.parseLong(expiry);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getGuid() {
        return getValue("guid");
    }

    @Override
    public String getUserId() {
        return getValue("access_token");
    }

    public String getProfileId() {
        return getGuid();
    }

    public String getAccountId() {
        return getGuid();
    }

    @Nullable
    public String getExtraValue() {
        return null;
    }

    @Nullable
    @Override
    public String getUsername() {
        return null;
    }


    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public String getIdToken() {
        return getValue("refresh_token");
    }

    @Override
    public String getIdToken2() {
        return null;
    }

    @Nullable
    @Override
    public String getDisplayName() {
        return null;
    }

    @Nullable
    @Override
    public List<HttpCookie> getCookies() {
        String value = getValue("app_cookies");
        return AuthUtils.CookieUtils.parseCookiesJson(value);
    }

    @Nullable
    @Override
    public String getEmail() {
        return null;
    }

    @Nullable
    @Override
    public String getAvatarUrl() {
        return null;
    }

    @Nullable
    @Override
    public String getDeviceSecret() {
        return null;
    }

    @Override
    public String getRefreshToken() {
        return null;
    }

    @Nullable
    @Override
    public Map<String, String> getAuthHeadersOrNull() {
        return getAuthHeaders();
    }

    @Nullable
    public Map<String, String> getAuthHeaders() {
        // The identity access token is sent as a Bearer credential; with no token stored, the
        // method returns null rather than an empty map.
        String identityAccessToken = getIdentityAccessToken();
        if (!TextUtils.isEmpty(identityAccessToken)) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + identityAccessToken);
            return headers;
        }
        return null;
    }

    @Nullable
    @Override
    public String getTcrumb() {
        return null;
    }

    @Override
    public void refreshLegacy(Context context, LegacySuccessCallback callback) {

    }

    @Override
    public String getSessionId() {
        return getValue("id_token");
    }

    String getDeviceSecret3() {
        return getValue("device_secret");
    }

    String getIdentityAccessToken() {
        return getValue("identity_access_token");
    }

    /**
     * Returns the time in milliseconds of the last successful token refresh, or 0 if unknown.
     */
    public long getLastRefreshTime() {
        String timestamp = getValue("token_last_success_refresh_timestamp");
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setLastRefreshTime(long timeInMillis) {
        putValue("token_last_success_refresh_timestamp", String.valueOf(timeInMillis));
    }

    /**
     * Stores both the absolute expiry computed from expiresIn and the raw duration string, which
     * needsRefresh compares against each other.
     */
    void setCredentialExpiry(final String expiresIn) {
        String expires = AccountUtils.computeExpiryTime(expiresIn);
        putValue("cred_expiry_epoch", expires);
        setCredentialsExpiryDuration(expiresIn);
    }

    long getCredentialsExpiryDuration() {
        String value = getValue("credentials_expiry_time_duration");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void setCredentialsExpiryDuration(String value) {
        putValue("credentials_expiry_time_duration", value);
    }

    void setAccessToken(final String token) {
        putValue("access_token", token);
    }

    void setRefreshToken(final String token) {
        putValue("refresh_token", token);
    }

    void setAppCookies(final String cookies) {
        putValue("app_cookies", cookies);
    }

    void storeTokens(final TokenData data) {
        // The expiry is always overwritten. Tokens and cookies are replaced only when the response
        // carries a non-empty value, so an omitted field keeps its earlier value.
        setCredentialExpiry(data.expiresIn);
        if (!TextUtils.isEmpty(data.accessToken)) {
            setAccessToken(data.accessToken);
        }
        if (!TextUtils.isEmpty(data.refreshToken)) {
            setRefreshToken(data.refreshToken);
        }
        if (!TextUtils.isEmpty(data.cookies)) {
            setAppCookies(data.cookies);
        }
    }

    void setDeviceSessionValid(boolean valid) {
        putValue("device_session_valid", Boolean.toString(valid));
    }

    /**
     * Returns true unless the device session has been marked invalid.
     */
    boolean isDeviceSessionValid() {
        String value = getValue("device_session_valid");
        // A missing entry counts as valid; any stored value other than "true" (ignoring case)
        // marks the session invalid and blocks refreshes.
        return TextUtils.isEmpty(value) || Boolean.parseBoolean(value);
    }

    void setDeviceSecret(final String secret) {
        putValue("device_secret", secret);
    }

    @Override
    public void refresh(Context context, SuccessCallback listener) {
        doRefresh(context, listener, "refresh_token");
    }

    void refreshIfStale(Context context) {
        if (needsRefresh(context)) {
            // The null listener means nobody waits on the result, so doRefresh queues nothing.
            refresh(context, null);
        }
    }

    private boolean needsRefresh(Context context) {
        long secondsToExpiry = getTokenExpiry() - (System.currentTimeMillis() / 1000);
        float refreshPercentage = RemoteConfig.getInstance(context).getCredentialRefreshPercentage();
        // Refreshes once the remaining lifetime falls to the configured share of the full
        // duration. With duration 3600, percentage 0.25 and 800 seconds left, 800 <= 900, so a
        // refresh is due.
        return secondsToExpiry <= getCredentialsExpiryDuration() * refreshPercentage;
    }

    private boolean isRecentlyRefreshed(Context context) {
        long now = System.currentTimeMillis();
        long lastRefreshed = getLastRefreshTime();
        // With no recorded refresh, lastRefreshed is 0, so delta is the whole current epoch time
        // in milliseconds and the check is false.
        long delta = now - lastRefreshed;
        return (delta < RemoteConfig.getInstance(context).getRetryIntervalMillis());
    }

    void doRefresh(Context context, final SuccessCallback listener, final String source) {
        // Both early exits answer the listener with an error on the shared executor instead of the
        // calling thread, and never queue it: -50 when the client assertion feature is off, -21
        // when the device session is marked invalid.
        if (!RemoteConfig.getInstance(context).isFeatureEnabled(RemoteConfig.FeatureFlag.DCR_CLIENT_ASSERTION)) {
            if (listener != null) {
                SharedExecutor.getInstance().execute(() -> notifyClientAssertionDisabled(listener));
            }
            return;
        }

        if (!isDeviceSessionValid()) {
            if (listener != null) {
                SharedExecutor.getInstance().execute(() -> notifySessionInvalid(listener));
            }
            return;
        }

        // The listener is queued before the in-progress check, so a caller that loses the race
        // below is still answered when the running refresh finishes.
        if (listener != null) {
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(listener);
            }
        }

        // Disallow parallel refresh requests
        if (refreshInProgress.getAndSet(true)) {
            return;
        }

        // A refresh that succeeded within the retry interval is reused: queued callbacks get
        // onSuccess without a network call.
        if (isRecentlyRefreshed(context)) {
            onRefreshSuccess(source);
            return;
        }

        Telemetry.getInstance().logEvent("phnx_app_inst_refresh_token", Telemetry.putOrigin(null, source));
        // Refresh server token
        AuthHelper.refreshAccessToken(context, this,
                new ServerConfig(context), getDeviceSecret3(),
                new AuthHelper.TokenResponseCallback() {
                    @Override
                    public void onFailure(int error) {
                        onRefreshFailure(error, source);
                    }

                    @Override
                    public void onSuccess(TokenData tokenData) {
                        // clear device session invalid flag when refresh token is successful.
                        setDeviceSessionValid(true);
                        // Recording the time makes later doRefresh calls within the retry interval
                        // skip the network.
                        setLastRefreshTime(System.currentTimeMillis());
                        storeTokens(tokenData);
                        // A device secret is replaced only when the response returns a non-empty
                        // one; otherwise the stored secret is used again next time.
                        if (!TextUtils.isEmpty(tokenData.deviceSecret)) {
                            setDeviceSecret(tokenData.deviceSecret);
                        }
                        onRefreshSuccess(source);
                    }
                });
    }

    void onRefreshSuccess(final String source) {
        // The flag is cleared before callbacks run so that a callback may start another refresh.
        refreshInProgress.set(false);
        Telemetry.getInstance().logEvent("phnx_app_inst_refresh_token_success", Telemetry.putOrigin(null, source));
        final List<SuccessCallback> callbacks;
        synchronized (pendingCallbacks) {
            // Callbacks are copied and run outside the lock, so one that calls refresh again can
            // add to the live list while this loop iterates the copy.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (SuccessCallback callback : callbacks) {
            callback.onSuccess();
        }
    }

    void onRefreshFailure(final int errorCode, final String source) {
        // Every queued callback receives the same error code, and the queue is emptied so a later
        // refresh does not answer them a second time.
        refreshInProgress.set(false);
        Map<String, Object> errorFields = ErrorMapper.addErrorFields(null, errorCode);
        Telemetry.getInstance().logEvent("phnx_app_inst_refresh_token_failure", Telemetry.putOrigin(errorFields, source));

        synchronized (pendingCallbacks) {
            for (SuccessCallback callback : pendingCallbacks) {
                callback.onError(errorCode);
            }
            pendingCallbacks.clear();
        }
    }

    private static void notifySessionInvalid(final SuccessCallback callback) {
        callback.onError(-21);
    }

    private static void notifyClientAssertionDisabled(SuccessCallback callback) {
        callback.onError(-50);
    }
}
