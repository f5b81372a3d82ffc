/*
 * Declares how loyalty reminder work is scheduled, cancelled and inspected, how a reminder's
 * message and type go into a Bundle, and how an opened notification is handled.
 */
package loyalty.reminder

import android.content.Context
import android.os.Bundle
import androidx.work.WorkInfo

interface ReminderScheduler {
    fun scheduleReminders(context: Context)
    fun getJoinWorkInfo(context: Context): List<WorkInfo>
    fun getCheckInWorkInfo(context: Context): List<WorkInfo>
    fun enableReminders(context: Context)

    companion object {

        // Returns the ReminderSchedulerImpl object each time, so all callers share its state.
        val reminderScheduler: ReminderScheduler
            get() = ReminderSchedulerImpl
    }

    fun scheduleJoin(context: Context)

    fun rescheduleAll(context: Context)

    fun scheduleCheckInOnly(context: Context)

    fun refreshCheckIn(context: Context)

    fun storeMessage(bundle: Bundle, reminderType: ReminderType, message: String)

    fun scheduleCheckIn(context: Context)

    fun canShowReminders(context: Context): Boolean

    fun handleNotification(bundle: Bundle?)
}
