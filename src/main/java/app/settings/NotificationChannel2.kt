/*
 * Each constant names one notification channel by id, name resource and importance.
 * showNotification registers that channel before every post, so callers need no separate setup
 * step, then builds the notification on it and posts it.
 */
package app.settings

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quatador.mobile.client.android.abu.bus.R

enum class NotificationChannel2(
    val channelId: String,
    @StringRes val nameRes: Int,
    val importance: Int,
) {
    MainChannel("main", R.string.notification_channel_main, NotificationManager.IMPORTANCE_DEFAULT),
    ForegroundServiceChannel("foreground_service", R.string.notification_channel_foreground, NotificationManager.IMPORTANCE_LOW),
    AlarmMainChannel("alarm_main", R.string.notification_channel_alarm, NotificationManager.IMPORTANCE_HIGH),
    LoyaltyProgramChannel("loyalty_program", R.string.notification_channel_loyalty, NotificationManager.IMPORTANCE_DEFAULT);

    /**
     * Below API 26 (O) there are no channels, so nothing is registered.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, context.getString(nameRes), importance)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * The builder is tied to this channel's id, so the channel should exist first, which
     * showNotification ensures.
     */
    fun createNotificationBuilder(context: Context): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channelId)

    /**
     * Creates the channel, lets [build] finish the notification from the channel's builder and
     * posts it under [id]. Nothing is posted while notifications are blocked.
     */
    fun showNotification(context: Context, id: Int, build: (NotificationCompat.Builder) -> Notification) {
        createNotificationChannel(context)
        val manager = NotificationManagerCompat.from(context)
        // Blocked notifications end the call before the builder lambda runs, so build is never
        // invoked.
        if (!manager.areNotificationsEnabled()) return
        try {
            // A SecurityException from posting is swallowed, and the notification is simply not
            // shown.
            manager.notify(id, build(createNotificationBuilder(context)))
        } catch (e: SecurityException) {
        }
    }
}
