/*
 * Background task that asks the server for a YAK status on a notification channel and, when the
 * answer says "show" with a non-blank path, opens the account key screen through an intent. It
 * mirrors AccountStatusTask, but adds the channel as a query parameter. It also blocks the worker
 * thread on a ConditionVariable until the request callback reports success or failure.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import androidx.annotation.Nullable;

import app.util2.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class CheckYakStatusTask extends AsyncTask<Object, Void, ActionResponse> {

    private WeakReference<Context> contextRef;
    /**
     * Read on the worker thread in buildUrl and again on the main thread in onPostExecute, so
     * setChannel is called before execute for both to see the same value.
     */
    String channel;
    CheckYakStatusTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    AuthRequestClient client = AuthRequestClient.create();
    AuthNotificationInfo request;

    private String buildUrl(Context context, String host, String path) {
        Uri uri = Uri.parse(path);
        Uri.Builder builder = new Uri.Builder();
        // The query is set before the channel parameter so it does not replace it
        builder.scheme("https")
                .authority(host)
                .appendEncodedPath(uri.getEncodedPath())
                .encodedQuery(uri.getEncodedQuery())
                .appendQueryParameter("channel", channel);
        ApiUriBuilder apiUriBuilder = new ApiUriBuilder(builder);
        return apiUriBuilder.buildBaseUri(context).toString();
    }

    @Override
    protected ActionResponse doInBackground(Object... objects) {
        request = (AuthNotificationInfo)objects[0];
        ServerConfig config = new ServerConfig(contextRef.get());
        String url = buildUrl(contextRef.get(), config.getHost(), request.getStatusPath());
        return fetchStatus(contextRef.get(), url);
    }

    @Nullable
    ActionResponse fetchStatus(Context context, String url) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        // Opened by either callback; block() below waits on it, so fetchStatus returns only after
        // the request has reported back.
        final ConditionVariable lock = new ConditionVariable();
        AccountSession session = (AccountSession) authManager.findAccountByGuid(request.getGuid());
        if (session == null) {
            return null;
        }
        // A one-slot array lets the anonymous callback hand its parsed result back to this method.
        final ActionResponse[] result = new ActionResponse[1];
        AuthRequestClient.ResponseCallback callback = new AuthRequestClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    result[0] = ActionResponse.parse(response);
                } catch (JSONException e) {
                    PhoenixUtils.Logger2.logError("CheckYakStatusTask", "Parse YAK status response fail", e);
                    result[0] = null;
                }
                lock.open();
            }

            @Override
            public void onError(int responseCode, HttpResponseException e) {
                PhoenixUtils.Logger2.logError("CheckYakStatusTask", "Error getting YAK status.", e);
                result[0] = null;
                lock.open();
            }
        };

        client.get(context, session.getUsername(), url, callback);
        lock.block();
        return result[0];
    }

    @Override
    protected void onPostExecute(ActionResponse response) {
        if (response == null || contextRef.get() == null) {
            return;
        }
        String action = response.getAction();
        String path = response.getPath();
        AuthManager authManager = (AuthManager) AuthManager.getInstance(contextRef.get());
        AccountSession session = (AccountSession)authManager.findAccountByGuid(request.getGuid());
        if (session == null) {
            return;
        }

        // Unlike the status sheet, this also requires a non-blank path, because the path becomes
        // the target of the account key intent.
        if (session.hasIdentityCookies() && session.isActive() &&
                "show".equals(action) && !Utils.isNullOrBlankOrNullText(path) && AuthNotificationHelper.shouldShowNotification(contextRef.get())) {
            Intent intent = NotificationIntentFactory.createAccountKeyIntent(contextRef.get(),
                    session.getUsername(), channel, path, request.getDisplayType());
            Activity activity = authManager.getActivityTracker().getActivity();
            // The intent is started from the tracked foreground activity; with none tracked,
            // nothing is shown.
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

}
