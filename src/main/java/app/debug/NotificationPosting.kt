package app.debug

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.settings.NotificationChannel2

/**
 * Posts the notification built from the channel's builder under [id]; false when notifications
 * are blocked or the post is refused.
 */
fun NotificationChannel2.postNotification(
    context: Context,
    id: Int,
    build: (NotificationCompat.Builder) -> Notification,
): Boolean {
    createNotificationChannel(context)
    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) return false
    return try {
        manager.notify(id, build(createNotificationBuilder(context)))
        true
    } catch (e: SecurityException) {
        false
    }
}
