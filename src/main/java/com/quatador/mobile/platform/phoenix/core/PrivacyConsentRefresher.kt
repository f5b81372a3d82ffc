package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.database.sqlite.SQLiteDiskIOException
import o2.C_2
import o2.D_2
import o2.d_2
import o2.g_2
import o2.r_2
import o2.w_2
import pc.ConfigError
import pc.ConfigListener
import pc.ConfigProvider
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Registers for config readiness when constructed. Once the consent SDK is ready, it schedules the
 * periodic refresh.
 */
open class PrivacyConsentRefresher constructor(context: Context) {
    lateinit var executor: ExecutorService

    init {
        // One thread, so callbacks for loaded work infos run one at a time.
        executor = Executors.newSingleThreadExecutor()
        val configProvider = ConfigProvider.getInstance(context)
        configProvider.registerListener(ConsentRefreshCallback(context, this))
    }

    internal companion object PrivacyConsentRefresherCompanion {
        private const val uniqueWorkNamePrefix = "privacy_consent_refresh_"

        /**
         * With background refresh off, existing work under this name is dropped. With it on, the
         * work is rescheduled only when rescheduleWork finds a reason.
         */
        private fun onExistingWorkInfosLoaded(refresher: PrivacyConsentRefresher, context: Context, uniqueWorkName: String, existingWorkInfos: W6.a_2<MutableList<C_2>>) {
            if (refresher.isBackgroundRefreshEnabled(context)) {
                refresher.rescheduleWork(context, uniqueWorkName, existingWorkInfos.get())
            } else if (!existingWorkInfos.get().isNullOrEmpty()) {
                D_2.h(context).b(uniqueWorkName)
            }
        }
    }

    private class ConsentRefreshCallback(private val context: Context, private val refresher: PrivacyConsentRefresher) : ConfigListener {
        override fun onError(error: ConfigError) {}

        override fun onConfigUpdated() {}

        override fun onConfigReady() {
            if (isConsentSdkReady(context)) {
                refresher.scheduleRefresh(context)
            }
        }
    }

    private fun createPeriodicWorkRequest(context: Context, uniqueWorkName: String): w_2 {
        val constraints = d_2.a_2().b(r_2.CONNECTED).a()
        // The interval is in hours. rescheduleWork stores the same value so it can compare against
        // it later.
        val updateInterval = RemoteConfig.getInstance(context).privacyConsentRefreshHours
        return w_2.a_2(PrivacyConsentRefreshWorker::class.java, updateInterval, TimeUnit.HOURS)
                .i(constraints)
                .a(uniqueWorkName)
                .b()
    }

    private fun isBackgroundRefreshEnabled(context: Context): Boolean {
        val configProvider = ConfigProvider.getInstance(context)
        return configProvider.getConfig().getBoolean("oath_privacy_consent_background_refresh_enable")
    }

    fun getWorkInfos(context: Context, uniqueWorkName: String): W6.a_2<MutableList<C_2>> {
        return D_2.h(context).j(uniqueWorkName)
    }

    fun scheduleRefresh(context: Context) {
        // One work name per package, e.g. "privacy_consent_refresh_com.example.app".
        val uniqueWorkName = uniqueWorkNamePrefix + context.applicationContext.packageName
        val existingWorkInfos = getWorkInfos(context, uniqueWorkName)
        // Only a disk I/O failure is caught here. It is logged, and no work is scheduled on that
        // call.
        try {
            existingWorkInfos.f({ onExistingWorkInfosLoaded(this, context, uniqueWorkName, existingWorkInfos) }, executor)
        } catch (exception: SQLiteDiskIOException) {
            val eventParams = HashMap<String, String?>()
            eventParams["p_msg"] = exception.message
            Telemetry.getInstance().logEvent("phnx_consent_refresh_job_scheduled_failure", eventParams)
        }
    }

    private fun rescheduleWork(context: Context, uniqueWorkName: String, existingWorkInfos: MutableList<C_2>) {
        val previousIntervalInHours = AuthUtils.AppLockPrefs.getPhoneLong(context, "consent_refresh_periodic_job_previous_interval_in_hours", 0)
        val configuredIntervalInHours = RemoteConfig.getInstance(context).privacyConsentRefreshHours
        // Reschedule when no work exists, the first entry is cancelled, or the configured interval
        // differs from the stored one. The stored value defaults to 0, so stored 0 and configured
        // 24 reschedule once and then store 24.
        var needReschedule: Boolean = existingWorkInfos.isEmpty() || C_2.c_2.CANCELLED == existingWorkInfos[0].d() || previousIntervalInHours != configuredIntervalInHours

        if (needReschedule) {
            val workRequest = createPeriodicWorkRequest(context, uniqueWorkName)
            D_2.h(context).e(uniqueWorkName, g_2.REPLACE, workRequest)
            // The interval is stored only after scheduling, so the next check compares against
            // what was scheduled.
            if (previousIntervalInHours != configuredIntervalInHours) {
                AuthUtils.AppLockPrefs.putPhoneLong(context, "consent_refresh_periodic_job_previous_interval_in_hours", configuredIntervalInHours)
            }
            Telemetry.getInstance().logEvent("phnx_consent_refresh_job_scheduled_success", null)
        }
    }
}
