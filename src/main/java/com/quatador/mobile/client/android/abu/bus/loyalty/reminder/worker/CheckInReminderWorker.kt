/*
 * Worker for the check-in reminder. The base class posts the notification first, then sendReminder
 * raises the stored check-in sent count and asks the shared scheduler to queue the next check-in
 * reminder.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker

import android.content.Context
import androidx.work.WorkerParameters
import app.estimation.AppPreferences
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType

@Suppress("unused")
class CheckInReminderWorker(context: Context, parameters: WorkerParameters) : LoyaltyNotificationReminderWorker(context, parameters) {
    override val reminderType: ReminderType = ReminderType.CheckIn
    override fun sendReminder() {
        AppPreferences.loyaltyCheckInNotificationSentCount++
        // schedule the next reminder
        val reminderScheduler = ReminderScheduler.reminderScheduler
        reminderScheduler.scheduleCheckIn(applicationContext)
    }
}
