/*
 * Schedules and watches the background database update through the shared TaskScheduler.
 * scheduleUpdate enqueues DatabaseUpdateWorker with zero delay under TAG_WORKER_DB_UPDATE.
 * observeUpdateInfo maps the WorkInfo list for that same tag to the worker's UpdateInfo.
 */
package com.quatador.mobile.client.android.abu.bus.share.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.work.WorkInfo
import app.worker.TaskScheduler
import app.worker.TaskScheduler.WorkerTag.TAG_WORKER_DB_UPDATE
import java.util.concurrent.TimeUnit

object DatabaseUpdateScheduler {
    private val scheduler = TaskScheduler.scheduler
    fun observeUpdateInfo(context: Context): LiveData<DatabaseUpdateWorker.UpdateInfo?> {
        val workInfoList =
            scheduler.observeWorkInfos(context, TAG_WORKER_DB_UPDATE)
        return workInfoList.map { workerList ->
            toUpdateInfo(workerList)
        }
    }

    fun scheduleUpdate(context: Context, hardUpdate: Boolean) {
        scheduler.enqueueUniqueWork(
            context.applicationContext,
            0,
            TimeUnit.SECONDS,
            DatabaseUpdateWorker.createInputData(hardUpdate),
            TAG_WORKER_DB_UPDATE,
            DatabaseUpdateWorker::class.java
        )
    }

    private fun toUpdateInfo(workerList: List<WorkInfo>?): DatabaseUpdateWorker.UpdateInfo? {
        // Only the last WorkInfo in the list counts, and a null or empty list yields null.
        val latestWorker = workerList?.lastOrNull()
        return latestWorker?.let { DatabaseUpdateWorker.createUpdateInfo(latestWorker) }
    }
}
