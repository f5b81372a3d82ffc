/*
 * Builds the intents, pending intents and notification builder for account-key auth notifications.
 * Yes and no actions are routed to a broadcast receiver on API 26 and up, and to a service below
 * that. Every request code comes from the guid's notification id, so the action pending intents
 * and the content intent for one guid share a request code. They stay apart only through their
 * action, or through being an activity rather than a broadcast or service pending intent.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

class NotificationIntentFactory {
    /**
     * Returns an explicit service intent that the caller still has to start. The flag is stored
     * under the "isExpired" key, so the receiver sees true for both the expired case and the
     * cancelled case.
     */
    static Intent createAckIntent(Context context, String guid, String ackPath, boolean isExpiredOrCancelled) {
        Intent notificationActionServiceIntent = new Intent(context, AccountKeyAuthService.class);
        notificationActionServiceIntent.setAction("com.yahoo.android.account.auth.ack");
        notificationActionServiceIntent.putExtra("guid", guid);
        notificationActionServiceIntent.putExtra("ackPath", ackPath);
        notificationActionServiceIntent.putExtra("isExpired", isExpiredOrCancelled);
        return notificationActionServiceIntent;
    }

    static Intent createAccountKeyIntent(Context context, String username, String channel, String path, String displayFullPage) {
        Intent intent = new Intent(context, AccountKeyNotificationActivity.class);
        intent.putExtra("userName", username);
        // The extra holds the boolean that AuthNotificationHelper.isNotFullScreen returns for the
        // displayFullPage string, not the string itself.
        intent.putExtra("show_partial_screen", AuthNotificationHelper.isNotFullScreen(displayFullPage));
        intent.putExtra("path", path);
        intent.putExtra("channel", channel);
        return intent;
    }

    /**
     * The request code comes from the guid's notification id. Pending intents match on request
     * code, action and target, not extras. With FLAG_UPDATE_CURRENT, a later call for the same
     * action and guid overwrites the extras of an earlier one.
     */
    static PendingIntent createActionPendingIntent(Context context, String action, AuthNotificationInfo notificationInfo) {
        PendingIntent actionPendingIntent;
        int requestCode;

        Intent notificationActionIntent = new Intent();
        notificationActionIntent.putExtra("guid", notificationInfo.getGuid());
        notificationActionIntent.setAction(action);
        notificationActionIntent.putExtra("path", notificationInfo.getPath());

        // Only the exact yes action gets the yes path. Every other action string, including an
        // unexpected one, falls through to the no path.
        if ("com.yahoo.android.account.auth.yes".equals(action)) {
            requestCode = AuthNotificationHelper.authNotificationId(notificationInfo.getGuid());
            notificationActionIntent.putExtra("actionPath", notificationInfo.getYesV3());
        } else {
            // Both branches compute the same request code. The yes and no pending intents still
            // don't overwrite each other, because their actions differ and the action is part of
            // the match.
            requestCode = AuthNotificationHelper.authNotificationId(notificationInfo.getGuid());
            notificationActionIntent.putExtra("actionPath", notificationInfo.getNoV3());
        }

        // From API 26 the action goes to NotificationReceiver as a broadcast. Older versions
        // deliver the same intent straight to AccountKeyAuthService as a service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationActionIntent.setClass(context, NotificationReceiver.class);
            actionPendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            notificationActionIntent.setClass(context, AccountKeyAuthService.class);
            actionPendingIntent = PendingIntent.getService(context, requestCode, notificationActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return actionPendingIntent;
    }

    /**
     * The pendingIntent parameter is a plain Intent. It gets wrapped here into an activity
     * PendingIntent that opens when the notification is tapped.
     */
    static NotificationCompat.Builder createNotificationBuilder(Context context, Intent pendingIntent, String guid, String message) {
        NotificationCompat.Builder builder;
        // The channel constructor is used only when a channel exists on API 26 and up. Otherwise
        // the builder has no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AuthNotificationHelper.hasNotificationChannel(context)) {
            builder = new NotificationCompat.Builder(context, "phoenix_sdk_notification_channel");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // The guid must belong to an account AuthManager knows about, because the result is
        // dereferenced below for the subtext without a check.
        Account2 account2 = ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(guid);
        // FLAG_UPDATE_CURRENT makes a rebuilt notification for the same guid replace the extras of
        // the earlier launch intent instead of keeping the old ones.
        PendingIntent launchIntent = PendingIntent.getActivity(context, AuthNotificationHelper.authNotificationId(guid),
                                                              pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once it is tapped. Default sound, vibration and
        // lights are combined with maximum priority, which older versions use to decide
        // prominence.
        builder.setContentIntent(launchIntent)
                .setSmallIcon(AuthNotificationHelper.getNotificationIcon(context))
                .setSubText(account2.getUsername())
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setColor(context.getResources().getColor(ColorResourceIds.notificationColor))
                .setAutoCancel(true);
        return builder;
    }
}
