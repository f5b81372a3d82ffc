/*
 * Promotes a service to the foreground with a notification built from a channel, only on API 26
 * and above; below that nothing happens, not even channel creation. The channel is created first,
 * a builder is made from it and optionally shaped by the caller, and the foreground call is posted
 * to the main thread. startForegroundDefault is the variant without customization.
 */
package app.util3

import android.app.Notification
import android.app.Service
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.settings.NotificationChannel2

fun Service.startForegroundWithChannel(
    id: Int, 
    busNotificationChannel: NotificationChannel2,
    buildNotification: (
        (builder: NotificationCompat.Builder) -> Notification)?,
    foregroundServiceType: Int?
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = busNotificationChannel.also {
            it.createNotificationChannel(applicationContext)
        }
        val builder = notificationChannel.createNotificationBuilder(applicationContext)
        // A supplied lambda must finish the builder and return the notification itself.
        val notification = if (buildNotification != null) {
            buildNotification(builder)
        } else builder.build()!!
        
        // Because it is posted, the service is not yet in the foreground when this function
        // returns.
        Handler(Looper.getMainLooper()).post { 
            startForegroundCompat(foregroundServiceType, notification = notification, id = id) 
        }
    }
}

fun Service.startForegroundDefault(
    id: Int,
    busNotificationChannel: NotificationChannel2,
    foregroundServiceType: Int?
) = startForegroundWithChannel(id, busNotificationChannel, null, foregroundServiceType)

private fun Service.startForegroundCompat(
    foregroundServiceType: Int?, 
    notification: Notification, 
    id: Int
) {
    // Failures to enter the foreground are ignored
    try {
        // With a type, ServiceCompat passes it on where the platform supports it; null uses the
        // untyped call.
        if (foregroundServiceType != null) {
            ServiceCompat.startForeground(this, id, notification, foregroundServiceType)
        } else {
            this.startForeground(id, notification)
        }
    } catch (e: Exception) {
    }
}
