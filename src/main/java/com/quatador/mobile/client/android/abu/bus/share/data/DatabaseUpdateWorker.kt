/*
 * Runs the database download as a coroutine WorkManager job. The companion builds the network
 * constraints for scheduling it and turns a WorkInfo back into the app's four update states for
 * observers.
 */
package com.quatador.mobile.client.android.abu.bus.share.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import app.settings.SettingsHelper
import usecase.DatabaseUpdateUseCase

/** Downloads the newest bus database for the chosen language and refreshes the favourites from it. */
class DatabaseUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * doWork itself returns only success or retry, so a failed download makes WorkManager schedule
     * the job again instead of ending it.
     */
    override suspend fun doWork(): Result {
        val locale = SettingsHelper(applicationContext).locale
        val result = DatabaseUpdateUseCase().downloadNewDatabaseAndUpdateObneNex(applicationContext, locale)
        return if (result.isSuccess) Result.success() else Result.retry()
    }

    enum class UpdateState { Idle, Updating, Updated, Failed }

    enum class UpdateType { UPDATE_NOTIFICATION }

    enum class Event { UPDATE_NOTIFICATION }

    data class UpdateInfo(val state: UpdateState)

    companion object {
        /** A hard update runs on any connection; a soft one waits for an unmetered network. */
        fun createInputData(hardUpdate: Boolean): Constraints = Constraints.Builder()
            .setRequiredNetworkType(if (hardUpdate) NetworkType.CONNECTED else NetworkType.UNMETERED)
            .build()

        /**
         * Every WorkInfo.State is mapped, so a job waiting after a retry reads as Idle, and a
         * failed or cancelled one reads as Failed.
         */
        fun createUpdateInfo(workInfo: WorkInfo): UpdateInfo = UpdateInfo(
            when (workInfo.state) {
                WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> UpdateState.Idle
                WorkInfo.State.RUNNING -> UpdateState.Updating
                WorkInfo.State.SUCCEEDED -> UpdateState.Updated
                WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> UpdateState.Failed
            }
        )
    }
}
