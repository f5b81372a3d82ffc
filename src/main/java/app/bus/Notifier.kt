/*
 * Posts a status notification and keeps a history of the messages in shared preferences. send
 * first stores the message at the front of a JSON array capped at 50 entries, then makes sure the
 * low-importance channel exists and posts under a fixed id. loadMessages reads that array back.
 */
package app.bus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a plain status notification, one id for all, so a newer message replaces the last one.
 */
class Notifier(context: Context) {
    /**
     * The application context, so holding the notifier does not tie it to an activity.
     */
    private val context = context.applicationContext

    data class NotificationMessage(val title: String, val content: String, val url: String)

    /**
     * Every message sent, newest first, as the notification centre lists them.
     */
    fun loadMessages(): List<NotificationMessage> {
        val stored = JSONArray(prefs().getString(KEY_MESSAGES, "[]"))
        return (0 until stored.length()).map {
            val item = stored.getJSONObject(it)
            NotificationMessage(item.optString("title"), item.optString("content"), item.optString("url"))
        }
    }

    private fun prefs() = context.getSharedPreferences("notification_center", Context.MODE_PRIVATE)

    private fun store(title: String, message: String) {
        val stored = JSONArray(prefs().getString(KEY_MESSAGES, "[]"))
        // The new message goes first, with an empty url.
        val updated = JSONArray().put(JSONObject().put("title", title).put("content", message).put("url", ""))
        // Copies at most 49 older entries, so the array never exceeds 50; with 50 stored, the
        // oldest one is dropped.
        for (i in 0 until minOf(stored.length(), MAX_MESSAGES - 1)) updated.put(stored.get(i))
        // apply writes to disk in the background, while a read through the same preferences object
        // already sees the new array.
        prefs().edit().putString(KEY_MESSAGES, updated.toString()).apply()
    }

    fun send(title: String, message: String) {
        store(title, message)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every send; creating a channel with an existing id does not add a second
            // channel.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Database", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun showNotification(title: String, message: String) = send(title, message)

    private companion object {
        const val CHANNEL_ID = "bus_database"
        const val NOTIFICATION_ID = 4201
        const val KEY_MESSAGES = "messages"
        const val MAX_MESSAGES = 50
    }
}
