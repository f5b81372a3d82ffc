/*
 * Declares the app's background-work API. It enqueues one-time workers with a delay and optional
 * constraints, cancels them, and queries or observes their status, with every operation keyed by a
 * WorkerTag. The companion's scheduler property returns the WorkManager-based implementation, so
 * callers depend only on this interface.
 */
package app.worker

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import java.util.concurrent.TimeUnit

interface TaskScheduler {
    fun <Worker : ListenableWorker> enqueueUniqueWork(
        applicationContext: Context,
        initDelay: Long,
        initDelayTimeUnit: TimeUnit,
        constraint: Constraints?,
        workerTag: WorkerTag,
        workerClass: Class<Worker>
    )

    fun cancelWork(
        context: Context,
        tag: WorkerTag
    )

    fun <Worker : ListenableWorker> enqueueWork(
        applicationContext: Context,
        initDelay: Long,
        initDelayTimeUnit: TimeUnit,
        constraint: Constraints?,
        workerTag: WorkerTag,
        workerClass: Class<Worker>
    )

    fun getEnqueuedWorkInfos(
        context: Context,
        tag: WorkerTag
    ): List<WorkInfo>

    fun observeWorkInfos(
        context: Context,
        tag: WorkerTag
    ): LiveData<List<WorkInfo>>

    /**
     * Each value string serves as the work tag, and for unique work it also serves as the unique
     * work name.
     */
    enum class WorkerTag(val value: String) {
        TAG_WORKER_NOTIFICATION_CHECKIN("tag.worker.notification.checkin"),
        TAG_WORKER_NOTIFICATION_JOIN_LOYALTY("tag.worker.notification.join.loyalty"),
        TAG_WORKER_DB_UPDATE("tag.worker.db.update")
    }

    companion object {
        val scheduler: TaskScheduler
            get() = WorkManagerTaskScheduler
    }
}
