/*
 * Fetches the signed-in user's profile from the OpenID userinfo endpoint on a background thread
 * and reports it through UserInfoCallback. doInBackground calls fetchProfile, which first
 * refreshes the session token when it is near expiry. requestUserInfo then performs the HTTP GET
 * and parses the JSON. A 401 or 403 on a retriable request triggers refreshAndFetch, which
 * refreshes and requests once more with retry off, so at most one retry follows an authorization
 * failure. Callback error codes are 3 for a missing account, 2 for a subject mismatch, 1 for bad
 * JSON, otherwise the HTTP or refresh code.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONException;

/**
 * Internal class to fetch user info in background
 */
class UserInfoFetcher extends AsyncTask<Object, Void, Void> {

    private UserInfoCallback callback;

    UserInfoFetcher(@NonNull UserInfoCallback callback) {
        this.callback = callback;
    }

    private String buildUserInfoUrl(@NonNull Context context, @NonNull ServerConfig serverConfig) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(serverConfig.getHost())
                .appendEncodedPath("openid/v1/userinfo")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("imgsize", "large");

        return new ApiUriBuilder(builder).buildBaseUri(context).toString();
    }

    private Headers buildHeaders(@NonNull Context context, @NonNull AccountSession session) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + session.getUserId());
        // Cookie headers are added after Authorization, so a same-named key among them would
        // replace it.
        headers.putAll(PhoenixUtils.CookieUtils.getCookieHeaders(context, session.getGuid()));
        return Headers.of(headers);
    }

    void fetchProfile(@NonNull Context context, String username, final boolean retryLogin, final String instanceName) {
        final Account2 account = AuthManager.getInstance(context).getAccountByUsername(username);
        if (account == null) {
            callback.onError(3, "Account is not logged in");
            return;
        }

        final AccountSession session = (AccountSession) account;
        if (session.isTokenNearExpiry(context)) {
            SuccessCallback callback = createRetryCallback(context, session, retryLogin, instanceName);
            session.refresh(context, callback);
        } else {
            requestUserInfo(context, session, retryLogin, instanceName);
        }
    }

    @Override
    protected Void doInBackground(Object... objects) {
        Context context = (Context) objects[0];
        String username = (String) objects[1];
        String instance = objects.length > 2 && objects[2] instanceof String ? (String) objects[2] : "";
        fetchProfile(context, username, true, instance);
        return null;
    }

    /**
     * Passes retryLogin through unchanged, so a refresh before the first request does not use up
     * the later 401/403 retry.
     */
    SuccessCallback createRetryCallback(@NonNull final Context context, @NonNull final AccountSession session,
                                        final boolean retryLogin, final String instanceName) {
        return new SuccessCallback() {
            @Override
            public void onSuccess() {
                requestUserInfo(context, session, retryLogin, instanceName);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode, "Cannot get app credentials when retrying to fetch user profile");
            }
        };
    }

    void refreshAndFetch(@NonNull final Context context, final String username, final String instanceName) {
        final Account2 account = AuthManager.getInstance(context).getAccountByUsername(username);
        if (account == null) {
            callback.onError(3, "Account is not logged in");
            return;
        }

        final AccountSession session = (AccountSession) account;
        // This local shadows the callback field, so errors are sent through
        // UserInfoFetcher.this.callback.
        SuccessCallback callback = new SuccessCallback() {
            @Override
            public void onError(int errorCode) {
                UserInfoFetcher.this.callback.onError(errorCode, "Cannot get app credentials when retrying to fetch user profile");
            }

            @Override
            public void onSuccess() {
                // retry is false here, so a second 401 or 403 goes straight to onError instead of
                // refreshing again.
                requestUserInfo(context, session, false, instanceName);
            }
        };
        session.refresh(context, callback);
    }

    void requestUserInfo(@NonNull Context context, @NonNull AccountSession session, boolean retry, String instanceName) {
        ServerConfig serverConfig = InstanceCache.INSTANCE.getOrCreate(context, instanceName);
        String uuid = session.getGuid();
        try {
            // Runs synchronously on the calling thread, which is the worker thread when reached
            // from doInBackground.
            String jsonText = AccountHttpClient.getInstance(context).get(context, buildUserInfoUrl(context, serverConfig), buildHeaders(context, session));
            UserProfile userProfile = UserProfile.parse(jsonText);

            // The profile is accepted only if its subject id equals the session's guid; a null
            // guid always fails with code 2.
            if ((uuid != null) && uuid.equals(userProfile.getSubjectId())) {
                callback.onSuccess(userProfile);
            } else {
                callback.onError(2, "Got different guid when fetching user info");
            }
        } catch (HttpResponseException e) {
            int responseCode = e.getResponseCode();
            // For example, a 401 with retry true refreshes and fetches again; with retry false, or
            // for any other code such as 500, the code and message go to onError.
            if (!retry || (403 != responseCode && 401 != responseCode)) {
                callback.onError(responseCode, e.getMessage());
            } else {
                refreshAndFetch(context, session.getUsername(), instanceName);
            }
        } catch (JSONException e) {
            callback.onError(1, e.getMessage());
        }
    }

    interface UserInfoCallback {

        void onSuccess(@NonNull UserProfile userProfile);

        void onError(int errorCode, String message);
    }
}
