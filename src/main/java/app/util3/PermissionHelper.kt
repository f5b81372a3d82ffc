package app.util3

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object PermissionHelper {
    /**
     * Opens this app's notification settings while notifications are still blocked, so the user
     * can allow them.
     */
    fun recheck(activity: Activity) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
