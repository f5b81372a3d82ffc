package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

class UiUtils {
    /**
     * Checks ex itself first, then each cause in turn. ex must be non-null, since getCause is
     * called on it.
     */
    static boolean isCausedBy(Throwable ex, Class<? extends Throwable> clazz) {
        Throwable nextEx = ex;
        do {
            if (clazz.isInstance(nextEx)) {
                return true;
            }
            nextEx = nextEx.getCause();
        } while (nextEx != null);

        return false;
    }

    static boolean messageContains(Exception exception, String message) {
        // false when the exception has no message.
        return exception.getMessage() != null && exception.getMessage().contains(message);
    }

    static void disableScreenshots(Activity activity) {
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Drops markup from a name the server sent, keeping its text. */
    static String sanitize(String input) {
        return input == null ? null : htmlToText(input).trim();
    }

    static String htmlToText(String input) {
        return Html.fromHtml(input, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Loads the default icon.
     * @param ctx the context.
     * @return the default icon.
     */
    static Bitmap loadDefaultIcon(final Context ctx) {
        return BitmapUtil.getInstance().drawableToBitmap(ctx.getResources().getDrawable(PhoenixResourceIds.defaultIcon));
    }

    /**
     * @param account the current account.
     * @return the account displayed name.
     */
    static String getDisplayName(final Account2 account) {
        // Falls back to the username when the display name is null or empty.
        return !TextUtils.isEmpty(account.getDisplayName()) ? account.getDisplayName() : account.getUsername();
    }

    static class ThemeUtils {
        /**
         * @param context the context.
         * @param attr the attribute we want to resolve.
         * @return the TypedValue represented by the attribute.
         */
        static TypedValue resolveThemeAttribute(Context context, int attr) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(attr, typedValue, true);
            return typedValue;
        }
    }

    static class CustomTabsUtils {
        /**
         * @param context the context.
         * @param url the url that we want a package name for.
         * @return a <code>String</code> of the package which corresponds to the <code>url</code>.
         */
        static String findCustomTabsPackage(final Context context, final String url) {
            String defaultCustomTabsPackage = null;

            final PackageManager packageManager = context.getPackageManager();

            // If Chrome handles the URL it wins at once. Otherwise the first handler, in query
            // order, that also exposes a Custom Tabs service is chosen. Returns null when there is
            // none.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
            List<ResolveInfo> customTabs = new ArrayList<>();
            for (final ResolveInfo info : activities) {
                if ("com.android.chrome".equals(info.activityInfo.packageName)) {
                    return "com.android.chrome";
                }
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);
                if (packageManager.resolveService(serviceIntent, 0) != null) {
                    customTabs.add(info);
                }
            }

            if (customTabs.isEmpty()) {
                return null;
            }

            defaultCustomTabsPackage = customTabs.get(0).activityInfo.packageName;
            return defaultCustomTabsPackage;
        }
    }

    /**
     * Util to help with the progress bar.
     */
    static class ProgressBarUtils {
        /**
         * Hides the progress bar <code>bar</code>.
         * @param bar the progress bar.
         */
        static void hideProgressBar(final ProgressBar bar) {
            // Null-tolerant. The visibility is changed only when the bar is currently visible.
            if (bar != null && bar.getVisibility() == View.VISIBLE) {
                bar.setVisibility(View.GONE);
            }
        }
    }

    static boolean hasManifestPermission(Context context, String permission) {
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS);

            String[] permissions = packageInfo.requestedPermissions;

            // requestedPermissions is null when the app requests none, which yields false. A
            // missing package also yields false.
            if (permissions != null && permissions.length > 0) {
                for (String p : permissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PhoenixUtils.Logger2.debug("UIUtils", "Error while checking for permissions in manifest. " + e.getMessage());
        }

        return false;
    }

    /**
     * To check if app in background or foreground
     * @param context Application context
     */
    static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is inspected. An empty list, or the app lock screen on top, counts as
        // not in foreground.
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);

        if (runningTasks.size() > 0) {
            ComponentName topActivity = runningTasks.get(0).topActivity;
            return topActivity.getPackageName().equals(context.getPackageName()) && !topActivity.getClassName().equals(AppLockActivity.class.getName());
        }
        return false;
    }

    /**
     * Check if notifications are enabled on a device
     * @param context Application context
     */
    static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * To check if a package is already installed on the user's device.
     *
     * @param context Application's context.
     * @param intent Intent to query for any installed app.
     * @return true - package is installed, else - false.
     */
    static boolean isPackageInstalled(Context context, Intent intent) {
        if (context != null && intent != null) {
            PackageManager pm = context.getPackageManager();
            try {
                // Only the intent's explicit package is looked up. A missing package yields false.
                pm.getPackageInfo(intent.getPackage(), PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    static boolean isDeviceLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // false when the keyguard service is unavailable.
        return km != null && km.isDeviceLocked();
    }
}
