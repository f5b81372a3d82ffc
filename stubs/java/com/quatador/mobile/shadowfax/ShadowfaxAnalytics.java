// Stand-in for the push messaging SDK's analytics (not served): events are written to the log only.
package com.quatador.mobile.shadowfax;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

public class ShadowfaxAnalytics {
    private static final String TAG = "ShadowfaxAnalytics";

    private static void log(String event, String title, ShadowfaxMetaData metaData, Map<String, String> params) {
        Log.i(TAG, event + " title=" + title + " id=" + (metaData == null ? null : metaData.messageId) + " " + params);
    }

    public static void logNotificationDiscardedEvent(String title, ShadowfaxMetaData metaData, String errorType, Map<String, String> params) {
        log("discarded:" + errorType, title, metaData, params);
    }

    public static void logNotificationEngagedEvent(String title, ShadowfaxMetaData metaData, String contentType, String action, Map<String, String> params) {
        log("engaged:" + contentType + ":" + action, title, metaData, params);
    }

    public static void logUserNotificationReceivedEvent(String title, ShadowfaxMetaData metaData, String contentType, Map<String, String> params) {
        log("received:" + contentType, title, metaData, params);
    }

    public static void logNotificationPermissionChanged(boolean enabled, String topic, Map<String, String> params) {
        Log.i(TAG, "permission " + topic + "=" + enabled + " " + params);
    }

    public static void logNotificationPermissionStatus(Context context, Map<String, String> params) {
        Log.i(TAG, "permission status=" + NotificationManagerCompat.from(context).areNotificationsEnabled() + " " + params);
    }
}
