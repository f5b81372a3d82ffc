/*
 * Routes incoming push payloads for account authentication. handleNotification dispatches on the
 * action field: clearNotification cancels the shown notification and the pending state, and
 * updateUserProfile refreshes the profile. Any other payload is parsed as an auth request, which
 * is acknowledged, dropped if expired, and otherwise shown unless silent. A shown prompt either
 * starts an activity or posts a notification with yes/no actions, and a ClearSessionTask is
 * scheduled for its expiry. Clear tasks use a static main-looper handler and a static map keyed by
 * account key, so a new prompt replaces that account's earlier pending clear.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util2.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NotificationHandler {

    private Context context;

    /**
     * Static, so tasks posted by one instance can be removed by another.
     */
    private static final Handler clearHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest clear task per account key. The task removes its own entry when it runs.
     */
    private static final Map<String, Runnable> clearTasks = new ConcurrentHashMap<>();

    NotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Yes/no actions are added only when the device is unlocked, the app lock would not be shown,
     * and both yesv3 and nov3 are non-blank. Otherwise the notification just opens the activity.
     * It is posted only if the account still exists.
     */
    private void showWithActions(Intent retrieveAuthToken, String accountKey, AuthNotificationInfo info) {
        NotificationCompat.Builder builder;
        builder = NotificationIntentFactory.createNotificationBuilder(context, retrieveAuthToken, accountKey, info.getAlert());

        boolean hasYesOrNo = false;
        PendingIntent yesPendingIntent = null;
        PendingIntent noPendingIntent = null;

        if (!UiUtils.isDeviceLocked(context) && !AppLockManager.getInstance().shouldShowAppLock(context)) {
            if (!Utils.isNullOrBlankOrNullText(info.getYesV3()) && !Utils.isNullOrBlankOrNullText(info.getNoV3())) {
                hasYesOrNo = true;
                yesPendingIntent = NotificationIntentFactory.createActionPendingIntent(context, "com.yahoo.android.account.auth.yes", info);
                noPendingIntent = NotificationIntentFactory.createActionPendingIntent(context, "com.yahoo.android.account.auth.no", info);
            }
        }

        // No is added before Yes, which sets their order in the notification.
        if (hasYesOrNo && yesPendingIntent != null && noPendingIntent != null) {
            builder.addAction(
                    PhoenixResourceIds.noActionIcon,
                    context.getResources().getString(StringResourceIds.noActionLabel),
                    noPendingIntent
            );
            builder.addAction(
                    PhoenixResourceIds.yesActionIcon,
                    context.getResources().getString(StringResourceIds.yesActionLabel),
                    yesPendingIntent
            );
        }

        Account2 account = ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(accountKey);

        if (account != null) {
            int notificationId = AuthNotificationHelper.authNotificationId(accountKey);
            AuthNotificationHelper.showAuthNotification(context, notificationId, account.getEmail(), builder);
        }
    }

    /**
     * Returns null when the payload has no action key, and handleNotification treats that as an
     * auth request.
     */
    private String parseAction(JSONObject notification) {
        String action = null;

        try {
            action = notification.getString("action");

        } catch (JSONException je) {
            //Exception when we cannot find action is safe to ignore
        }

        return action;
    }

    void handleAuthNotification(AuthNotificationInfo notification) {
        // The ack is sent before the expiry check, so an expired request is still acknowledged,
        // with the error flag set.
        boolean expired = AuthNotificationHelper.isExpired(notification.getExpiryTime());
        ackNotification(notification, expired);
        if (expired) {
            // Do not proceed with showing the prompt since pending notification is expired
            return;
        }

        if (!notification.isSilent()) {
            showAuthPrompt(notification);
        }
    }

    void handleNotification(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            String action = parseAction(jsonObject);

            if ("clearNotification".equals(action)) {
                clearSession(jsonObject);
            } else if ("updateUserProfile".equals(action)) {
                fetchUserProfile(jsonObject);
            } else {
                // A parse failure here, such as a missing auth_info or required key, is logged and
                // the notification is dropped.
                AuthNotificationInfo notification = AuthNotificationInfo.parseAuthInfo(jsonObject.toString());
                handleAuthNotification(notification);
            }
        } catch (JSONException e) {
            PhoenixUtils.Logger2.debug("AuthNotificationHandler", "Exception thrown while parsing Auth notification");
        }
    }

    /**
     * Only guid is used, but parseAuthInfo still requires every mandatory auth field. A clear
     * payload lacking any of them is logged and ignored.
     */
    void clearSession(JSONObject jsonObject) {
        try {
            AuthNotificationInfo parser = AuthNotificationInfo.parseAuthInfo(jsonObject.toString());

            //Clear notification
            AuthNotificationHelper.cancelAuthNotification(context, parser.getGuid());

            //clear any session information on client
            AccountSession accountSession = (AccountSession) ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(parser.getGuid());
            if (accountSession != null) {
                accountSession.clearPendingNotification();
            }

        } catch (JSONException e) {
            PhoenixUtils.Logger2.debug("AuthNotificationHandler", "Exception thrown while parsing clear session notification :" + e.getMessage());
        }
    }

    void fetchUserProfile(JSONObject jsonObject) {
        try {

            AuthNotificationInfo parser = AuthNotificationInfo.parseAuthInfo(jsonObject.toString());

            AccountSession accountSession = (AccountSession) ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(parser.getGuid());

            //Fetch the user information
            if (accountSession != null && accountSession.hasIdentityCookies() && accountSession.isActive() && !TextUtils.isEmpty(accountSession.getIdentityAccessToken())) {
                accountSession.refreshProfile(context, null);
            }

        } catch (JSONException e) {
            PhoenixUtils.Logger2.debug("AuthNotificationHandler", "Exception thrown while parsing fetch user profile :" + e.getMessage());
        }
    }

    /**
     * For a ClearSessionTask, any earlier task for the same account is replaced in the map and
     * removed from the handler before the new one is posted. Other runnables are posted without
     * tracking. Example: two prompts for account A leave only the second prompt's clear scheduled.
     */
    void postDelayed(Runnable runnable, long delay) {
        Handler handler = clearHandler;
        if (runnable instanceof ClearSessionTask) {
            Runnable previous = clearTasks.put(((ClearSessionTask) runnable).accountKey, runnable);
            if (previous != null) {
                handler.removeCallbacks(previous);
            }
        }
        handler.postDelayed(runnable, delay);
    }

    @SuppressLint("NewApi")
    void ackNotification(AuthNotificationInfo notificationInfo, boolean hasError) {
        if (!Utils.isNullOrBlankOrNullText(notificationInfo.getAck())) {
            AccountKeyAuthService.enqueueWork(context, NotificationIntentFactory.createAckIntent(context, notificationInfo.getGuid(), notificationInfo.getAck(), hasError));
        }
    }

    /**
     * Does nothing for an unknown or inactive account. The raw payload is saved as the pending
     * notification before any UI is shown.
     */
    void showAuthPrompt(AuthNotificationInfo authNotificationInfo) {
        String accountKey = authNotificationInfo.getGuid();

        AccountSession currSession = (AccountSession) ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(accountKey);
        if (currSession == null || !currSession.isActive()) {
            return;
        }
        currSession.setPendingNotification(authNotificationInfo.toString());

        Intent retrieveAuthToken = new Intent(context, AccountKeyNotificationActivity.class);

        retrieveAuthToken.putExtra("userName", currSession.getUsername());
        retrieveAuthToken.putExtra("channel", "push");

        if (!Utils.isNullOrBlankOrNullText(authNotificationInfo.getPath())) {
            retrieveAuthToken.putExtra("path", authNotificationInfo.getPath());
        }

        // When shouldShowNotification returns true, the prompt goes to the tracked activity if
        // there is one. In every other case a notification is posted.
        if (AuthNotificationHelper.shouldShowNotification(context)) {
            retrieveAuthToken.putExtra("show_partial_screen", AuthNotificationHelper.isNotFullScreen(authNotificationInfo.getDisplayType()));
            startPrompt(((AuthManager) AuthManager.getInstance(context)).getActivityTracker().getActivity(), retrieveAuthToken, accountKey, authNotificationInfo);
        } else {
            showWithActions(retrieveAuthToken, accountKey, authNotificationInfo);
        }

        // Scheduled in both branches, with the delay taken from the time left until expiry.
        postDelayed(new ClearSessionTask(context, accountKey), AuthNotificationHelper.getRemainingMillis(authNotificationInfo.getExpiryTime()));
    }

    /**
     * Falls back to a notification when no activity is tracked.
     */
    void startPrompt(Context actvityContext, Intent retrieveAuthToken, String accountKey, AuthNotificationInfo authNotificationInfo) {
        //Use the activity context if available, otherwise show a notification that opens the activity
        if (actvityContext != null) {
            actvityContext.startActivity(retrieveAuthToken);
        } else {
            showWithActions(retrieveAuthToken, accountKey, authNotificationInfo);
        }
    }


    /**
     * Runs at expiry: it cancels the account's notification and clears the account's pending
     * notification.
     */
    static class ClearSessionTask implements Runnable {
        private Context context;
        private final String accountKey;

        ClearSessionTask(Context context, String accountKey) {
            this.accountKey = accountKey;
            this.context = context;
        }

        @Override
        public void run() {
            // The two-argument remove deletes the entry only if it still points to this task, so a
            // newer task registered for the same account stays tracked.
            clearTasks.remove(accountKey, this);
            //Cancel the notification
            AuthNotificationHelper.cancelAuthNotification(context, accountKey);

            //Cancel the current session
            AccountSession currSession = (AccountSession) ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(accountKey);
            if (currSession != null) {
                currSession.clearPendingNotification();
            }
        }
    }

}
