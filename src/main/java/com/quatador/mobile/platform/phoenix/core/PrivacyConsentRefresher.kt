/*
 * Keeps a periodic background worker for privacy consent refresh in step with remote config. The
 * constructor registers a config listener. Each successful config load, when the WorkManager
 * instance can be obtained, calls scheduleRefresh. That method fetches the existing unique work
 * for a package-specific name and, on the single-thread executor, either reschedules it or cancels
 * it when the background refresh flag is off. Rescheduling replaces the work only when none
 * exists, when the first entry is cancelled, or when the configured interval differs from the
 * interval last stored.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.database.sqlite.SQLiteDiskIOException
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import com.google.common.util.concurrent.ListenableFuture
import config.ConfigError
import config.ConfigListener
import config.ConfigProvider
import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

open class PrivacyConsentRefresher constructor(context: Context) {
    /**
     * A single thread runs the future callbacks, so loads triggered by repeated config successes
     * are handled one at a time, off the caller's thread.
     */
    lateinit var executor: ExecutorService

    init {
        executor = Executors.newSingleThreadExecutor()
        val configProvider = ConfigProvider.getInstance(context)
        configProvider.addListener(ConsentRefreshCallback(context, this))
    }

    internal companion object PrivacyConsentRefresherCompanion {
        private const val uniqueWorkNamePrefix = "privacy_consent_refresh_"

        private fun onExistingWorkInfosLoaded(refresher: PrivacyConsentRefresher, context: Context, uniqueWorkName: String, existingWorkInfos: ListenableFuture<MutableList<WorkInfo>>) {
            // Both get() calls run inside the future's completion listener, so they return at
            // once; a failed lookup surfaces as an ExecutionException that scheduleRefresh
            // handles.
            if (refresher.isBackgroundRefreshEnabled(context)) {
                refresher.rescheduleWork(context, uniqueWorkName, existingWorkInfos.get())
            } else if (!existingWorkInfos.get().isNullOrEmpty()) {
                // Cancels only when work exists, so turning the flag off with nothing scheduled
                // does nothing.
                WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
            }
        }
    }

    private class ConsentRefreshCallback(private val context: Context, private val refresher: PrivacyConsentRefresher) : ConfigListener {
        override fun onError(error: ConfigError) {}

        override fun onComplete() {}

        override fun onSuccess() {
            if (isConsentSdkReady(context)) {
                refresher.scheduleRefresh(context)
            }
        }
    }

    private fun createPeriodicWorkRequest(context: Context, uniqueWorkName: String): PeriodicWorkRequest {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val updateInterval = RemoteConfig.getInstance(context).privacyConsentRefreshHours
        return PeriodicWorkRequest.Builder(PrivacyConsentRefreshWorker::class.java, updateInterval, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(uniqueWorkName)
                .build()
    }

    private fun isBackgroundRefreshEnabled(context: Context): Boolean {
        val configProvider = ConfigProvider.getInstance(context)
        return configProvider.getDefaultSnapshot().getBoolean("oath_privacy_consent_background_refresh_enable", false)
    }

    fun getWorkInfos(context: Context, uniqueWorkName: String): ListenableFuture<MutableList<WorkInfo>> {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName)
    }

    fun scheduleRefresh(context: Context) {
        // The name is scoped by application package, for example privacy_consent_refresh_ followed
        // by the package name, and is also used as the request's tag.
        val uniqueWorkName = uniqueWorkNamePrefix + context.applicationContext.packageName
        val existingWorkInfos = getWorkInfos(context, uniqueWorkName)
        existingWorkInfos.addListener({
            try {
                onExistingWorkInfosLoaded(this, context, uniqueWorkName, existingWorkInfos)
            } catch (exception: Exception) {
                // Only SQLiteDiskIOException, thrown directly or as the cause of an
                // ExecutionException, is logged; any other exception is rethrown on the executor
                // thread.
                val diskError = (if (exception is ExecutionException) exception.cause else exception) as? SQLiteDiskIOException
                        ?: throw exception
                val eventParams = HashMap<String, Any?>()
                eventParams["p_msg"] = diskError.message
                Telemetry.getInstance().logEvent("phnx_consent_refresh_job_scheduled_failure", eventParams)
            }
        }, executor)
    }

    private fun rescheduleWork(context: Context, uniqueWorkName: String, existingWorkInfos: MutableList<WorkInfo>) {
        // The stored interval defaults to 0, so the first check mismatches unless 0 is configured.
        // For example, stored 0 and configured 24 causes a reschedule and stores 24.
        val previousIntervalInHours = AuthUtils.AppLockPrefs.getPhoenixLong(context, "consent_refresh_periodic_job_previous_interval_in_hours", 0)
        val configuredIntervalInHours = RemoteConfig.getInstance(context).privacyConsentRefreshHours
        // Only the first WorkInfo's state is inspected; enqueued or running work with an unchanged
        // interval is left alone.
        var needReschedule: Boolean = existingWorkInfos.isEmpty() || WorkInfo.State.CANCELLED == existingWorkInfos[0].state || previousIntervalInHours != configuredIntervalInHours

        if (needReschedule) {
            val workRequest = createPeriodicWorkRequest(context, uniqueWorkName)
            // REPLACE swaps out any existing work under this name, so a changed interval takes
            // effect instead of being ignored.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
            if (previousIntervalInHours != configuredIntervalInHours) {
                AuthUtils.AppLockPrefs.putPhoenixLong(context, "consent_refresh_periodic_job_previous_interval_in_hours", configuredIntervalInHours)
            }
            Telemetry.getInstance().logEvent("phnx_consent_refresh_job_scheduled_success", null)
        }
    }
}
