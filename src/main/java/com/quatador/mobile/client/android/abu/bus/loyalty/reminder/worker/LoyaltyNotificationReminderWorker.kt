/*
 * Base class for loyalty reminder workers. doWork asks the shared scheduler whether reminders may
 * be shown, and only if so posts a notification on the loyalty channel, logs it to analytics and
 * calls the subclass hook sendReminder. A subclass supplies reminderType, which picks the title
 * and description resources, the deep-link URI on the tap intent and the message the scheduler
 * stores in its extras.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import app.debug.MessengerAnalytics
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import app.settings.NotificationChannel2
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType

abstract class LoyaltyNotificationReminderWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    abstract val reminderType: ReminderType

    override suspend fun doWork(): Result {
        try {
            val reminder = ReminderScheduler.reminderScheduler
            if (reminder.canShowReminders(applicationContext)) {
                val title = applicationContext.getString(reminderType.titleRes)
                // The lambda hands this worker to buildNotification. The id 1000 is the same for
                // every reminder type.
                NotificationChannel2.LoyaltyProgramChannel.showNotification(applicationContext, 1000) { builder -> buildNotification(this, title, builder) }
                MessengerAnalytics.logNotificationReceived(title)
                sendReminder()
            }
        } catch (ex: Exception) {
            return Result.failure()
        }
        // Also reached when reminders may not be shown. That case counts as success, but
        // sendReminder is skipped, so the subclass schedules no follow-up.
        return Result.success()
    }

    abstract fun sendReminder()

    companion object {
        private fun buildNotification(worker: LoyaltyNotificationReminderWorker, title: String, builder: NotificationCompat.Builder): Notification {
            val notificationIntent = Intent(worker.applicationContext, SplashActivity::class.java)

            notificationIntent.data = worker.reminderType.planUri(worker.applicationContext)

            val bundle = Bundle()
            ReminderScheduler.reminderScheduler.storeMessage(bundle, worker.reminderType, title)
            notificationIntent.putExtras(bundle)

            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // With request code 0 and FLAG_UPDATE_CURRENT, a new notification whose intent matches
            // an earlier one (same data URI) overwrites that PendingIntent's extras.
            // FLAG_IMMUTABLE is required when targeting API 31 or later.
            val intent = PendingIntent.getActivity(worker.applicationContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return builder.setContentTitle(title).setContentText(worker.applicationContext.getString(worker.reminderType.descriptionRes)).setContentIntent(intent).build()
        }
    }
}
