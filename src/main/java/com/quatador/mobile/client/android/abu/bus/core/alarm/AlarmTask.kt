package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.model.Stop

/**
 * Base class for alarm task
 *
 * id Alarm id
 * stop Stop
 */
abstract class AlarmTask(protected val context: Context, protected val lifecycleOwner: LifecycleOwner, val id: Int, val stop: Stop) {
    /** Descriptive name of stop  */
    protected val stopLabel: String by lazy(getStopLabelName())

    /** Listener  */
    protected var listener: Listener? = null

    /** Last notified label  */
    protected var label: String? = null

    /**
     * The label is built on first use, formatted as "route: stop (path)".
     */
    private fun getStopLabelName(): Function0<String> {
        return {
            stop.routeName + ": " + this.stop.stopName + " (" + this.stop.pathName + ")"
        }
    }

    /**
     * Start alarm
     */
    fun onStart() {
        // onStartInternal begins the work, then onUpdateInternal runs. onUpdate repeats only
        // onUpdateInternal.
        onStartInternal()
        onUpdateInternal()
    }

    /**
     * Pause alarm
     */
    fun onPause() {
        // This only stops the work; the caller removes the notification.
        onStopInternal()
    }

    /**
     * Notify the current state again, even if it did not change
     */
    fun onStop() {
        // Goes through refresh, which by default calls onFinish(true), so the notification is
        // posted even if its text is unchanged.
        refresh()
    }

    /**
     * Update alarm
     */
    fun onUpdate() {
        onUpdateInternal()
    }

    /**
     * Force a new notification
     */
    protected open fun refresh() {
        onFinish(true)
    }

    /**
     * Create alarm
     */
    protected open fun onUpdateInternal() {
    }

    /**
     * Start the alarm's work
     */
    protected abstract fun onStartInternal()

    /**
     * Stop the alarm's work
     */
    protected abstract fun onStopInternal()

    /**
     * Notify the current state
     */
    protected abstract fun onFinish(alarmTriggered: Boolean)

    /**
     * Alarm callbacks
     */
    interface Listener {
        /**
         * Alarm is triggered
         *
         * @param alarm Alarm
         * @param label Label
         * @param text Notification text
         */
        fun triggerAlarm(alarm: AlarmTask, label: String, text: String)

        /**
         * Show remind notification
         *
         * @param alarm Alarm
         * @param label Label
         * @param text Notification text
         */
        fun showReminder(alarm: AlarmTask, label: String, text: String)

        fun speakReminder(alarm: AlarmTask, text: String)
    }
}
