/*
 * Decides which loyalty reminder work stays queued, based on whether the user has joined the
 * program. All work goes through one TaskScheduler, keyed by each ReminderType's work tag. The
 * private enqueue helpers cancel a tag's work, and the ensure methods add work through
 * ReminderType.schedule only when none is queued, so repeated calls don't stack duplicates.
 */
package loyalty.reminder

import android.content.Context
import android.os.Bundle
import app.config.RemoteConfig
import app.debug.MessengerAnalytics
import app.estimation.AppPreferences
import app.settings.SettingsHelper
import app.worker.TaskScheduler
import androidx.work.WorkInfo

internal object ReminderSchedulerImpl : ReminderScheduler {
    /**
     * Every query, cancel and enqueue below uses this scheduler, filtered by the ReminderType
     * workTag.
     */
    private var workManager = TaskScheduler.scheduler

    override fun getJoinWorkInfo(context: Context): List<WorkInfo> {
        return workManager.getEnqueuedWorkInfos(context, ReminderType.Join.workTag)
    }

    override fun getCheckInWorkInfo(context: Context): List<WorkInfo> {
        return workManager.getEnqueuedWorkInfos(context, ReminderType.CheckIn.workTag)
    }

    private fun enqueueJoin(context: Context) {
        enqueueReminder(
            context = context,
            reminderType = ReminderType.Join
        )
    }

    /**
     * These keys are the ones handleNotification reads back.
     */
    override fun storeMessage(bundle: Bundle, reminderType: ReminderType, message: String) {
        bundle.putString("bundle_key_notification_message", message)
        bundle.putSerializable("bundle_key_notification_type", reminderType)
    }

    private fun enqueueCheckIn(context: Context) {
        enqueueReminder(
            context = context,
            reminderType = ReminderType.CheckIn
        )
    }

    /**
     * Only cancels all work carrying the type's tag; no new work is added here.
     */
    private fun enqueueReminder(context: Context, reminderType: ReminderType) {
        workManager.cancelWork(
            context = context,
            tag = reminderType.workTag
        )
    }

    override fun scheduleCheckIn(context: Context) {
        ReminderType.CheckIn.schedule(context, workManager)
    }

    /**
     * A joined user loses pending join work and gets check-in work if none is queued; a user who
     * has not joined loses check-in work and gets join work if none is queued.
     */
    override fun scheduleReminders(context: Context) {
        val isJoined = AppPreferences.instance.isLoyaltyJoined()
        if (isJoined) {
            enqueueJoin(context)
            ensureCheckIn(context)
        } else {
            enqueueCheckIn(context)
            ensureJoin(context)
        }
    }

    override fun scheduleJoin(context: Context) {
        ReminderType.Join.schedule(context, workManager)
    }

    private fun ensureCheckIn(context: Context) {
        if (getCheckInWorkInfo(context).isEmpty()) {
            scheduleCheckIn(context)
        }
    }

    private fun ensureJoin(context: Context) {
        if (getJoinWorkInfo(context).isEmpty()) {
            scheduleJoin(context)
        }
    }

    /**
     * Check-in work is cancelled before it is scheduled because the reverse order would remove the
     * work just enqueued; join work is cancelled and not rescheduled.
     */
    override fun enableReminders(context: Context) {
        AppPreferences.instance.setLoyaltyJoined(true)
        enqueueJoin(context)
        enqueueCheckIn(context)
        scheduleCheckIn(context)
    }

    override fun rescheduleAll(context: Context) {
        enqueueCheckIn(context)
        enqueueJoin(context)
    }

    override fun scheduleCheckInOnly(context: Context) {
        enqueueCheckIn(context)
        scheduleCheckIn(context)
    }

    /**
     * Clears pending check-in work, then adds join work only if none is queued.
     */
    override fun refreshCheckIn(context: Context) {
        enqueueCheckIn(context)
        ensureJoin(context)
    }

    /**
     * Both the user's notification setting and the remote flag must be true; ReminderType.schedule
     * checks this before any enqueue.
     */
    override fun canShowReminders(context: Context): Boolean {
        return (SettingsHelper(context).isNotificationLoyaltyPlantEnabled2
                && RemoteConfig.isLoyaltyPlantReminderEnabled)
    }

    /**
     * A null bundle or a value that is not a ReminderType logs nothing, and a missing message is
     * logged as an empty string. Opening a check-in reminder resets its display count to 0, so
     * CheckIn.shouldShow passes again until the count reaches 3.
     */
    override fun handleNotification(bundle: Bundle?) {
        val serializable = bundle?.getSerializable("bundle_key_notification_type")
        val reminderType = serializable as? ReminderType
        if (reminderType != null) {
            val notificationMessage = bundle?.getString("bundle_key_notification_message") ?: ""
            MessengerAnalytics.logNotificationOpened(
                notificationMessage = notificationMessage
            )
        }
        if (reminderType == ReminderType.CheckIn) {
            AppPreferences.instance.setCheckInDisplayCount(0)
        }
    }

}
