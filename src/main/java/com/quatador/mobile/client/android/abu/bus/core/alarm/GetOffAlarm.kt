package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.content.Context
import android.location.Location
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.bus.estimation2.stateIn as toStateFlow
import app.location.LocationHelper
import app.logging.AppLogger
import app.model.Stop
import app.report.ErrorReporter
import app.resources2.ResourceIds2
import kotlinx.coroutines.launch as launchJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Get off alarm task
 *
 * context Service context
 * lifecycleOwner Lifecycle owner
 * id Alarm id
 * stop Stop
 * longitude Longitude
 * latitude Latitude
 * alertRadius Number of meters to alarm to
 */
class GetOffAlarm(context: Context, lifecycleOwner: LifecycleOwner, id: Int, stop: Stop, private val lon: Double, private val lat: Double, private val alertRadius: Int) :
    AlarmTask(context, lifecycleOwner, id, stop) {

    /** Fetch location job  */
    private var fetchJob: Job? = null

    /** Location of the stop  */
    private val stopLocation: Location = Location("").also {
        // This Location only carries the stop's coordinates for distanceTo.
        it.setLatitude(lat)
        it.setLongitude(lon)
    }

    /** Latest state of location  */
    private val locationState: StateFlow<Location?> =
        LocationHelper.startLocationUpdate(true, "alarm", context)
            .catch { throwable ->
                // Location errors are only logged and reported
                AppLogger.debugWithCause("GetOffAlarm", "startLocationUpdate caught", throwable)
                // A location error is logged and reported, not rethrown, so it does not reach the
                // alarm. Location updates are requested as soon as the task is constructed, before
                // onStartInternal.
                ErrorReporter.reportDelayed(throwable, 0L)
            }
            .map { it.getLocation() }
            .toStateFlow(lifecycleOwner.lifecycleScope, null)

    /**
     * Return how far you are from the destination
     *
     * @return Distance or -1 if unknown
     */
    private fun distance(): Int {
        // -1 until the first location arrives.
        val location = this.locationState.value ?: return -1

        // Meters are truncated, for example 249.8 becomes 249.
        return location.distanceTo(stopLocation).toInt()
    }

    /**
     * Update display with new location
     *
     * @param location Location
     */
    private fun updateDisplay(location: Location?) {
        if (location == null) {
            return
        }

        val meters = distance()
        // This triggers when 0 <= meters <= alertRadius. With a radius of 500, 500 meters triggers
        // and 501 shows progress. An unknown distance (-1) shows progress.
        if (!(meters < 0 || meters > this.alertRadius)) {
            // Show remaining distance
            val text = context.getResources().getString(
                ResourceIds2.get_off_alarm_arriving,
                LocationHelper.formatDistance(meters)
            )

            listener?.triggerAlarm(this, this.stopLabel, text)
        } else {
            // Show progress
            onFinish(false)
        }
    }

    /**
     * Start
     */
    override fun onStartInternal() {
        // Any previous collector is cancelled first, so calling onStartInternal again never
        // collects twice.
        this.fetchJob?.cancel()
        this.fetchJob = lifecycleOwner.lifecycleScope.launchJob {
            locationState.collect { location -> updateDisplay(location) }
        }
    }

    /**
     * Stop
     */
    override fun onStopInternal() {
        this.fetchJob?.cancel()
    }

    /**
     * Callers include the location collector and refresh from the service.
     */
    @Synchronized
    override fun onFinish(alarmTriggered: Boolean) {
        val resources = context.getResources()
        val text =
            String.format(
                resources.getString(ResourceIds2.get_off_alarm_progress),
                LocationHelper.formatDistance(distance()),
                LocationHelper.formatDistance(this.alertRadius)
            )

        // Unless forced, an unchanged non-empty text is not posted again. That limits updates to
        // changes in the formatted distance.
        if (!alarmTriggered && (label?.isNotEmpty() ?: false) && text == label) {
            // Already showing the same notification
            return
        }

        label = text

        listener?.showReminder(this, stopLabel, text)
    }

    companion object {
        /**
         * Factory to create alarm
         */
        fun create(context: Context, id: Int, stop: Stop, longitude: Double, latitude: Double, alertRadius: Int, listener: AlarmTask.Listener, lifecycleOwner: LifecycleOwner): AlarmTask {
            val task = GetOffAlarm(context, lifecycleOwner, id, stop, longitude, latitude, alertRadius)
            // The listener is set before the service calls onStart, so the first update can
            // already notify.
            task.listener = listener
            return task
        }
    }
}
