/*
 * Static helpers for account auth notifications: creating and querying the notification channel,
 * deciding whether to show one, building the large icon, posting and cancelling by request id, and
 * logging telemetry when a notification arrives. Posting and cancelling share the
 * "account_auth_notification_tag" tag and an id derived from the request id, so a notification
 * posted for a request can later be cancelled with that same request id. The channel id
 * "phoenix_sdk_notification_channel" likewise ties channel creation, the existence check and the
 * importance lookup together. When an anchor id is given, the icon is loaded asynchronously and
 * the notification is posted from the loader's callback.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AuthNotificationHelper {

    /**
     * Cancels with the same tag and derived id used when posting, so only the notification for
     * this request id is removed.
     */
    public static void cancelAuthNotification(Context context, String requestId) {
        int notificationId = authNotificationId(requestId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("account_auth_notification_tag", notificationId);
    }

    /**
     * Hashes "auth" followed by the request id, so equal request ids always give the same
     * notification id; a null id is formatted as "authnull".
     */
    public static int authNotificationId(String requestId) {
        requestId = String.format("auth%s", requestId);
        return requestId.hashCode();
    }

    /**
     * Returns -1 below Android O or when the channel does not exist, IMPORTANCE_NONE when the
     * app's notifications are disabled, and otherwise the channel's current importance.
     */
    public static int getChannelImportance(Context context) {
        int channelImportance = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.areNotificationsEnabled()) {
                NotificationChannel channel = notificationManager.getNotificationChannel("phoenix_sdk_notification_channel");
                if (channel != null) {
                    channelImportance = channel.getImportance();
                }
            } else {
                channelImportance = NotificationManager.IMPORTANCE_NONE;
            }
        }
        return channelImportance;
    }

    /**
     * Uses the app's own "app_push_notification_icon" drawable only when it exists (getIdentifier
     * returns 0 otherwise) and the boolean resource does not ask for the default; in every other
     * case returns the SDK's default icon.
     */
    static int getNotificationIcon(Context context) {
        final int imageIconId = context.getResources().getIdentifier("app_push_notification_icon", "drawable", context.getPackageName());
        return context.getResources().getBoolean(BoolResources.useDefaultNotificationIcon) || (imageIconId == 0) ? DrawableResources.notificationIcon : imageIconId;
    }

    /**
     * A null expiry counts as 900000 ms remaining; an expiry at or before now returns 0, never a
     * negative value.
     */
    static long getRemainingMillis(Date expiryDate) {
        if (expiryDate == null) {
            return 900000L;
        }
        long timeLeft = expiryDate.getTime() - new Date().getTime();
        return timeLeft > 0 ? timeLeft : 0L;
    }

    static void createNotificationChannel(Context context) {
        // Channels are only created on Oreo or later, and only for apps targeting Oreo or later
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // A failed package lookup or runtime error is ignored and the channel is still created;
        // only a target SDK that was read successfully and is below O stops creation.
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (pm != null && packageName != null && !packageName.isEmpty()) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                        int targetSDK = packageInfo.applicationInfo.targetSdkVersion;
                        if (targetSDK < Build.VERSION_CODES.O) {
                            return;
                        }
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence phoenixSdkChannelName = context.getString(StringResources.notificationChannelName);
        String phoenixSdkChannelDescription = context.getString(StringResources.notificationChannelDescription);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel("phoenix_sdk_notification_channel", phoenixSdkChannelName, importance);
        notificationChannel.setDescription(phoenixSdkChannelDescription);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        // Private visibility hides the notification's content on a secure lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static boolean hasNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel("phoenix_sdk_notification_channel");
        return channel != null;
    }

    /**
     * True only when no time is left; a null date is never expired because it counts as 900000 ms
     * remaining.
     */
    static boolean isExpired(Date expiryDate) {
        return getRemainingMillis(expiryDate) == 0;
    }

    /**
     * Loads the anchor's bitmap through the shared HTTP client and posts from the callback,
     * falling back to the default icon when the loaded bitmap is null, so posting happens after
     * this method has returned.
     */
    private static void loadIconAndPost(final Context context, String anchorId, NotificationCompat.Builder notificationBuilder, final int notificationId) {
        AccountHttpClient apiClient = AccountHttpClient.getInstance(context);
        ImageLoader.loadBitmap(apiClient.getClient(), anchorId, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bm) {
                if (bm == null) {
                    bm = UiUtils.loadDefaultIcon(context);
                }
                Bitmap circularBitmap = BitmapUtil.getInstance().toCircularBitmap(bm);
                notificationBuilder.setLargeIcon(circularBitmap);
                Notification notification = notificationBuilder.build();
                postNotificationNow(context, notificationId, notification);
            }
        });
    }

    /**
     * Copies ids from the notification JSON into telemetry fields, adding the message id only when
     * it is non-empty; with a null notification the event is logged with an empty map.
     */
    static void trackNotificationReceived(Context context, String eventName, JSONObject notification) {
        Map<String, Object> data = new HashMap<>();
        if (notification != null) {
            data.put("p_nid", notification.optString("notification_id"));
            String messageSid = notification.optString("message_id");
            if (!TextUtils.isEmpty(messageSid)) {
                data.put("p_mid", messageSid);
            }

            data.put("p_prd_id", notification.optString("producer_id"));
            data.put("p_tgt_ty", notification.optString("target_type"));
            data.put("p_dvc_id", PhoenixUtils.DeviceInfo.getDeviceId(context));
            // Elapsed time is now minus the notification's timestamp, e.g. 5000 ms now and 3000
            // sent gives 2000; a timestamp at or after now is logged as 1. A non-numeric timestamp
            // makes parseLong throw NumberFormatException, which this method does not catch.
            if (!TextUtils.isEmpty(notification.optString("timestamp"))) {
                long currentTimestamp = System.currentTimeMillis();
                long notificationTimestamp = Long.parseLong(notification.optString("timestamp"));
                if (currentTimestamp > notificationTimestamp) {
                    data.put("p_t_elap", currentTimestamp - notificationTimestamp);
                } else {
                    data.put("p_t_elap", 1L);
                }
            }
        }
        Telemetry.getInstance().logEvent(eventName, data);
    }

    private static void postNotificationNow(Context context, int notificationId, Notification notification) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("account_auth_notification_tag", notificationId, notification);
    }

    /**
     * A null layout counts as not full screen; only the exact string "fullScreen" returns false.
     */
    public static boolean isNotFullScreen(String layoutType) {
        if (layoutType == null) {
            return true;
        }
        return !"fullScreen".equals(layoutType);
    }

    /**
     * When the app lock manager reports the app in the background, both the lifecycle manager's
     * resumed state and the UiUtils foreground check must hold; otherwise the resumed state alone
     * decides.
     */
    public static boolean shouldShowNotification(Context context) {
        AuthManager authManager = (AuthManager) AuthManager.getInstance(context);
        if (AppLockManager.getInstance().isAppInBackground(context)) {
            boolean isInForeground = authManager.getAppLifecycleManager().isResumed();
            return isInForeground && UiUtils.isAppInForeground(context);
        } else {
            return authManager.getAppLifecycleManager().isResumed();
        }
    }

    /**
     * Without an anchor id the default icon is used and the notification is posted before
     * returning; with one, posting waits for the image load.
     */
    public static void showAuthNotification(Context context, int notificationId, String anchorId, NotificationCompat.Builder notificationBuilder) {
        if (anchorId == null) {
            Bitmap icon = UiUtils.loadDefaultIcon(context);
            Bitmap circularBitmap = BitmapUtil.getInstance().toCircularBitmap(icon);
            notificationBuilder.setLargeIcon(circularBitmap);
            Notification notification = notificationBuilder.build();
            postNotificationNow(context, notificationId, notification);
        } else {
            loadIconAndPost(context, anchorId, notificationBuilder, notificationId);
        }
    }
}
