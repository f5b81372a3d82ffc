package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.List;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accesses the navigation groups associated with an account on the server, and fetches them.
 * Will retry once if the server rejects the credentials and they can be refreshed.
 * Runs as an AsyncTask so there is no UI thread issue.
 */
class NavGroupsTask extends AsyncTask<Object, Void, Void> {

    /**
     * Receives onSuccess with the parsed groups, or onError with an HTTP code, a client error
     * code, or an error from the credential exchange.
     */
    private AccountListCallback callback;

    NavGroupsTask(AccountListCallback callback) {
        this.callback = callback;
    }

    private String buildNavGroupsUrl(Context cxt, ServerConfig config) {
       Uri.Builder builder = new Uri.Builder()
               .scheme("https")
               .authority(ServerConfig.buildLoginHost(cxt))
               .appendEncodedPath("account/nav/groups");
       return new ApiUriBuilder(builder).buildBaseUri(cxt).toString();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Expects params as [Context, username, server key]. A third element that is not a String,
        // including null, becomes "".
        Context cxt = (Context)params[0];
        String username = (String) params[1];
        Object serverKeyArg = params[2];
        String serverKey = (serverKeyArg instanceof String) ? (String) serverKeyArg : "";
        // The first attempt is allowed one credential refresh.
        fetchNavGroups(cxt, username, true, serverKey);
        return null;
    }

    /**
     * If original attempt is rejected,
     * try refreshing and re-fetching the data just once.
     */
    void refreshTokenAndRetry(final Context cxt, final String username, final String serverKey) {
        // exchange the session for new credentials
        AuthManager am = (AuthManager) AuthManager.getInstance(cxt);
        // The username must map to an existing AccountSession, or this throws.
        AccountSession session = (AccountSession)am.getAccountByUsername(username);
        session.exchangeCredentials(cxt, new SuccessCallback() {
            public void onError(int i) {
                callback.onError(i);
            }

            // The retry passes refreshSession=false, so another 401/403 goes straight to onError
            // instead of refreshing again.
            public void onSuccess() {
                // after this we will never, ever refresh tokens again
                fetchNavGroups(cxt, username, false, serverKey);
            }
        });
    }

    /**
     * If refreshSession is true, will try to refresh tokens if they are rejected
     * and re-fetch data once using the new tokens.
     */
    void fetchNavGroups(Context cxt, String username, boolean refreshSession, String serverKey) {
        ServerConfig config = InstanceCache.INSTANCE.getOrCreate(cxt, serverKey);
        AuthManager am = (AuthManager) AuthManager.getInstance(cxt);
        AccountSession session = (AccountSession)am.getAccountByUsername(username);
        if (refreshSession) {
            // Only the first attempt waits for credentials. The retry uses the credentials that
            // were just exchanged.
            session.waitForCredentials(cxt, 0);
        }
        AccountHttpClient client = AccountHttpClient.getInstance(cxt);
        try {
            String response = client.get(cxt, buildNavGroupsUrl(cxt, config),
                    Headers.of(session.getAuthHeaders(cxt)));
            JSONObject object = new JSONObject(response);
            List<AccountGroup> groups = AccountGroup.parseGroups(object);
            callback.onSuccess(groups);
        } catch (HttpResponseException e) {
            int code = e.getResponseCode();
            // Only 401 and 403 trigger a refresh, because executeRequest keeps those HTTP codes.
            // Other failures arrive as 400 or a mapped client code.
            if (refreshSession && (403 == code || 401 == code)) {
                // try once to refresh tokens
                refreshTokenAndRetry(cxt, username, serverKey);
            } else {
                callback.onError(code);
            }
        } catch (JSONException e) {
            // A body that is not a JSON object is reported as error code 1.
            callback.onError(1);
        }
    }

}
