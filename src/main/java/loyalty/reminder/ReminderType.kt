/*
 * Defines the join and check-in loyalty reminders, each pairing a work tag, title and description
 * resources and a delay with its own worker class. schedule first asks the shared
 * ReminderScheduler whether reminders are allowed. It then applies the per-type display limit, and
 * only then enqueues the worker under the type's tag. planUri builds the deep link into the
 * loyalty program screen.
 */
package loyalty.reminder

import android.content.Context
import android.net.Uri
import app.config.RemoteConfig
import app.estimation.AppPreferences
import app.resources2.ResourceIds2
import app.worker.TaskScheduler
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.CheckInReminderWorker
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.worker.JoinReminderWorker
import java.util.concurrent.TimeUnit

enum class ReminderType(
    val workTag: TaskScheduler.WorkerTag,
    private val interval: Pair<Long, TimeUnit>,
    val titleRes: Int,
    val descriptionRes: Int,
    private val repeatInterval: Pair<Long, TimeUnit>
) {
    /**
     * Both delays are read from RemoteConfig.cacheExpiry once, when the enum is first initialised,
     * so these entries never see later changes to that value.
     */
    Join(
        workTag = TaskScheduler.WorkerTag.TAG_WORKER_NOTIFICATION_JOIN_LOYALTY,
        interval = RemoteConfig.cacheExpiry,
        titleRes = ResourceIds2.join_reminder_title,
        descriptionRes = ResourceIds2.join_reminder_description,
        repeatInterval = RemoteConfig.cacheExpiry
    ),
    CheckIn(
        workTag = TaskScheduler.WorkerTag.TAG_WORKER_NOTIFICATION_CHECKIN,
        interval = RemoteConfig.cacheExpiry,
        titleRes = ResourceIds2.check_in_reminder_title,
        descriptionRes = ResourceIds2.check_in_reminder_description,
        repeatInterval = RemoteConfig.cacheExpiry
    );

    // A reminder is shown at most three times
    private val shouldShow: Boolean
        get() = when (this) {
            Join -> {
                AppPreferences.instance.getJoinDisplayCount() < 3
            }

            // Check-in reminders also stop once the user has checked in.
            CheckIn -> {
                AppPreferences.instance.getCheckInDisplayCount() < 3 &&
                        !AppPreferences.instance.hasCheckedIn()
            }
        }

    /**
     * Join deep-links to the program's ShowInfo page, and CheckIn passes no next page.
     */
    fun planUri(context: Context): Uri =
        Uri.parse(
            when (this) {
                Join -> LoyaltyPlantProgramActivity.getDeepLink(
                    context = context,
                    nextPage = LoyaltyPlantProgramActivity.NextPage.ShowInfo
                )

                CheckIn -> LoyaltyPlantProgramActivity.getDeepLink(
                    context = context,
                    nextPage = null
                )
            }
        )

    /**
     * The initial delay is repeatInterval, with no constraints. Example: a join display count of 3
     * fails 3 < 3, so schedule returns without enqueuing anything.
     */
    fun schedule(context: Context, workerManager: TaskScheduler) {
        if (!ReminderScheduler.reminderScheduler.canShowReminders(context)) return
        if (shouldShow) when (this) {
            Join -> workerManager.enqueueWork(
                applicationContext = context,
                initDelay = repeatInterval.first,
                initDelayTimeUnit = repeatInterval.second,
                constraint = null,
                workerTag = workTag,
                workerClass = JoinReminderWorker::class.java
            )

            CheckIn -> workerManager.enqueueWork(
                applicationContext = context,
                initDelay = repeatInterval.first,
                initDelayTimeUnit = repeatInterval.second,
                constraint = null,
                workerTag = workTag,
                workerClass = CheckInReminderWorker::class.java
            )
        }
    }
}
