/*
 * Background task that asks the server for the status of an auth notification and, when the answer
 * says "show", presents an in-app bottom sheet for it. doInBackground takes an
 * AuthNotificationInfo as its first argument and keeps it in request. It builds the status URL
 * from the configured host and the notification's status path, then fetches and parses the
 * response. onPostExecute reads request again on the main thread. The context is held weakly, and
 * the post-execute step quits once it has been released.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class AccountStatusTask extends AsyncTask<Object, Void, ActionResponse> {

    /**
     * Weak so a pending task does not keep a context alive; every use goes through get(), which
     * may return null.
     */
    private WeakReference<Context> contextRef;
    AccountStatusTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    AuthRequestClient client = AuthRequestClient.create();
    AuthNotificationInfo request;

    private String buildUrl(Context context, String host, String path) {
        Uri uri = Uri.parse(path);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(host)
                .appendEncodedPath(uri.getEncodedPath())
                .encodedQuery(uri.getEncodedQuery());
        ApiUriBuilder apiUriBuilder = new ApiUriBuilder(builder);
        return apiUriBuilder.buildBaseUri(context).toString();
    }

    @Override
    protected ActionResponse doInBackground(Object... objects) {
        // The first argument must be an AuthNotificationInfo, or the cast throws
        // ClassCastException. It is kept in a field because onPostExecute needs its guid and alert
        // texts.
        request = (AuthNotificationInfo)objects[0];
        ServerConfig config = new ServerConfig(contextRef.get());
        String url = buildUrl(contextRef.get(), config.getHost(), request.getStatusPath());
        return fetchStatus(contextRef.get(), url);
    }

    @Nullable
    ActionResponse fetchStatus(Context context, String url) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        // A one-slot array lets the anonymous callback write the result, since a captured local
        // variable must be effectively final.
        final ActionResponse[] result = new ActionResponse[1];
        AccountSession session = (AccountSession) authManager.findAccountByGuid(request.getGuid());

        // No signed-in account matches the notification's guid, so there is no user to make the
        // request as.
        if (session == null) {
            return null;
        }

        session.waitForCredentials(context, 0);

        AuthRequestClient.ResponseCallback callback = new AuthRequestClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    result[0] = ActionResponse.parse(response);
                } catch (JSONException e) {
                    result[0] = null;
                }
            }

            @Override
            public void onError(int responseCode, HttpResponseException e) {
                // HTTP errors are reduced to a null result, the same as a parse failure;
                // onPostExecute ignores null responses.
                result[0] = null;
            }
        };

        client.get(context, session.getUsername(), url, callback);
        return result[0];
    }

    @Override
    protected void onPostExecute(ActionResponse response) {
        if (response == null || contextRef.get() == null) {
            return;
        }
        String action = response.getAction();
        AuthManager authManager = (AuthManager) AuthManager.getInstance(contextRef.get());
        // The account is looked up again because it may have been removed while the request was
        // running.
        AccountSession session = (AccountSession)authManager.findAccountByGuid(request.getGuid());
        if (session == null) {
            return;
        }

        // All four conditions must hold: the account has identity cookies, it is active, the
        // server action is exactly "show", and the notification helper allows showing one now.
        if (session.hasIdentityCookies() && session.isActive() &&
                "show".equals(action) && AuthNotificationHelper.shouldShowNotification(contextRef.get())) {
            FragmentActivity activity = (FragmentActivity) authManager.getActivityTracker().getActivity();
            // With no tracked activity, or with the QR scanner in front, the sheet is not shown
            // for this status at all.
            if (activity == null || activity instanceof QrScannerActivity) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("com.yahoo.android.account.auth.alert.message", request.getAlert());
            args.putString("com.yahoo.android.account.auth.alert.subtitle", request.getAlertSubtitle());
            args.putString("com.yahoo.android.account.auth.no", request.getNoV3());
            args.putString("guid", request.getGuid());
            showNotification(args, activity);
        }
    }

    void showNotification(Bundle args, FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Looking the sheet up by tag keeps a single sheet on screen. If one is already showing,
        // only its no path and guid are set from this notification.
        CometNotificationBottomSheet dialogFragment =
                (CometNotificationBottomSheet) manager.findFragmentByTag("QRInAppNotificationDialogFragment");
        if (dialogFragment != null) {
            dialogFragment.setYesNoPath(args.getString("com.yahoo.android.account.auth.no"));
            dialogFragment.setGuid(args.getString("guid"));
        } else {
            DialogFragment newFragment = new CometNotificationBottomSheet();
            newFragment.setArguments(args);
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state, where a plain commit would throw.
            transaction.add(newFragment, "QRInAppNotificationDialogFragment").commitAllowingStateLoss();
        }
        // Logged in both branches, so updating an existing sheet also counts as a shown
        // notification.
        Telemetry.getInstance().logEvent("phnx_qr_comet_notification_shown", null);
    }
}
