/*
 * Records app startup timings against SystemClock.elapsedRealtime and forwards them to
 * TimingLogger, Analytics2 and StartupMonitor. The mark set by markAppStart is the base for both
 * the launch duration and the no-content cold start, so it must be called before either. The -1
 * starting values and the early returns make each cold-start value record once per process.
 */
package app.settings

import android.app.Application
import android.os.Process
import android.os.SystemClock
import analytics.Analytics2
import analytics.ColdStartType
import analytics.NetworkEventBuilder
import app.logging.AppLogger
import app.timing.TimingLogger

object AppLaunchTimer {
    private val TAG = AppLaunchTimer::class.java.simpleName
    /**
     * -1 means not yet marked; computeAppLaunchDuration does nothing while it is unset.
     */
    private var appStartTime = -1L
    private var appLaunchDuration = -1L
    private var coldStartTime = -1L
    private var coldStartNoContentTime = -1L

    /**
     * Mark the start time of the app.
     */
    fun markAppStart() {
        appStartTime = SystemClock.elapsedRealtime()
        AppLogger.debug(TAG, "ApplicationStartTime  = $appStartTime")
    }

    fun computeAppLaunchDuration() {
        if (appStartTime > 0) {
            appLaunchDuration = SystemClock.elapsedRealtime() - appStartTime
        }
    }

    fun traceBusAction(name: String, action: () -> Unit) {
        TimingLogger.trace("BusTracker-$name", action)
    }

    fun markColdStart() {
        // Keeps the first cold-start mark; later calls leave it unchanged.
        if (coldStartTime > 0L) return
        coldStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * ColdStatTime with no content display from application start to current time.
     */
    fun logColdStartNoContent() {
        if (coldStartNoContentTime > 0L) return
        // Example: app start at 1000 ms and this call at 3500 ms reports 2500 ms; later calls
        // return early and send no further event.
        coldStartNoContentTime = SystemClock.elapsedRealtime() - appStartTime
        Analytics2.trackColdStart(
            coldStartType = ColdStartType.NO_CONTENT,
            duration = coldStartNoContentTime,
            map = NetworkEventBuilder.create()
        )
        AppLogger.debug(TAG, "logColdStartNoContentTime  = $coldStartNoContentTime")
    }

    /**
     * Marks the content-ready time.
     */
    fun markContentReady() {
        TimingLogger.markContentReady(SystemClock.elapsedRealtime())
        return
    }

    fun recordStartupMetrics(application: Application) {
        TimingLogger.recordStartupMetrics(
            application,
            SystemClock.elapsedRealtime(),
            Process.getElapsedCpuTime()
        )
        return
    }

    /**
     * Log when a scene (screen) has been displayed.
     */
    fun logScene(scene: String) {
        TimingLogger.logScene(SystemClock.elapsedRealtime(), scene)
        // The monitor is notified only after the scene time has been handed to TimingLogger.
        StartupMonitor.onSceneDisplayed()
        return
    }

}
