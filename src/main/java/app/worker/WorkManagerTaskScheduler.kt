/*
 * Implements TaskScheduler on top of WorkManager and gets the WorkManager instance from the given
 * Context on every call. Both enqueue paths build the same one-time request, carrying the initial
 * delay, the optional constraints and the tag string. They differ only in whether that string is
 * also used as a unique name. Cancelling and polling find work by tag, but observing looks work up
 * by unique name, so only work enqueued through enqueueUniqueWork shows up there.
 */
package app.worker

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.ArrayList
import java.util.concurrent.TimeUnit

internal object WorkManagerTaskScheduler : TaskScheduler {
    override fun <Worker : ListenableWorker> enqueueUniqueWork(
        applicationContext: Context,
        initDelay: Long,
        initDelayTimeUnit: TimeUnit,
        constraint: Constraints?,
        workerTag: TaskScheduler.WorkerTag,
        workerClass: Class<Worker>
    ) {
        val workRequest =
            buildWorkRequest(initDelay, initDelayTimeUnit, constraint, workerTag, workerClass)
        // With KEEP, the call is ignored while work under the same name is still pending or
        // running, so repeated calls do not restart the delay.
        getWorkManager(applicationContext).enqueueUniqueWork(
            workerTag.value, ExistingWorkPolicy.KEEP,
            workRequest
        )
    }

    override fun cancelWork(
        context: Context,
        tag: TaskScheduler.WorkerTag
    ) {
        // Cancels both unique and non-unique requests, because every request built here carries
        // the tag.
        getWorkManager(context).cancelAllWorkByTag(tag.value)
    }

    override fun <Worker : ListenableWorker> enqueueWork(
        applicationContext: Context,
        initDelay: Long,
        initDelayTimeUnit: TimeUnit,
        constraint: Constraints?,
        workerTag: TaskScheduler.WorkerTag,
        workerClass: Class<Worker>
    ) {
        val workRequest =
            buildWorkRequest(initDelay, initDelayTimeUnit, constraint, workerTag, workerClass)
        // There is no uniqueness here, so repeated calls stack separate requests. They get only a
        // tag, not a unique name; cancelWork and getEnqueuedWorkInfos look work up by tag.
        getWorkManager(applicationContext).enqueue(workRequest)
    }

    override fun getEnqueuedWorkInfos(
        context: Context,
        tag: TaskScheduler.WorkerTag
    ): List<WorkInfo> {
        // Blocks the calling thread until the WorkManager future completes.
        val workInfos: List<WorkInfo> =
            getWorkManager(context).getWorkInfosByTag(tag.value).get() ?: emptyList()
        val result: MutableList<WorkInfo> = ArrayList()
        for (workInfo in workInfos) {
            // Drops running, finished, blocked and cancelled work, keeping only work that is still
            // waiting to start.
            if (workInfo.state == WorkInfo.State.ENQUEUED) {
                result.add(workInfo)
            }
        }
        return result
    }

    override fun observeWorkInfos(
        context: Context,
        tag: TaskScheduler.WorkerTag
    ): LiveData<List<WorkInfo>> {
        val workManager = getWorkManager(context)
        return workManager.getWorkInfosForUniqueWorkLiveData(tag.value)
    }

    private fun <Worker : ListenableWorker> buildWorkRequest(
        initDelay: Long,
        timeUnit: TimeUnit,
        constraint: Constraints?,
        tag: TaskScheduler.WorkerTag,
        workerClass: Class<Worker>
    ): OneTimeWorkRequest {
        val requestBuilder: OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(workerClass)
                .setInitialDelay(initDelay, timeUnit)

        // A null constraint keeps the builder's default constraints, so the work can start as soon
        // as the delay has elapsed.
        if (constraint != null) {
            requestBuilder.setConstraints(constraint)
        }
        return requestBuilder
            .addTag(tag.value)
            .build()
    }

    private fun getWorkManager(context: Context): WorkManager {
        return WorkManager.getInstance(context)
    }
}
