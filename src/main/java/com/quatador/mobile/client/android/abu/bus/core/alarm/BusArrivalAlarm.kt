/*
 * Turns the live arrival estimate for one stop into reminder alerts once the bus comes within the
 * configured threshold. On start, a coroutine collects the estimate flow into onArrivalUpdate,
 * which passes changed values to applyRemainingMinutes. That method either triggers the listener's
 * alarm or hands off to onFinish, which builds the display and speech text. A Timer ticking every
 * 10 s counts the stored value down whenever no fresh estimate has arrived for two minutes.
 * remainingMinutes and lastUpdateMillis are written only under this object's monitor, which the
 * coroutine path and the timer thread share.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.estimation2.Estimation
import app.estimation2.buildStatusText
import app.bus.estimation2.EstimationFetcher
import app.bus.estimation2.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import resources.R
import app.settings.AppEnvironment
import kotlinx.coroutines.launch as launchJob
import app.model.Stop
import java.util.Timer
import java.util.TimerTask

class BusArrivalAlarm constructor(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    id: Int,
    stop: Stop,
    threshold: Int
) :
    AlarmTask(context, lifecycleOwner, id, stop) {

    companion object {
        /**
         * Sets the listener right after construction, so callers get a task that can already
         * report alarms.
         */
        fun create(
            context: Context, id: Int, stop: Stop,
            threshold: Int, listener: AlarmTask.Listener?, lifecycleOwner: LifecycleOwner
        ): AlarmTask {
            return BusArrivalAlarm(context, lifecycleOwner, id, stop, threshold).apply {
                this.listener = listener
            }
        }
    }

    private val stateFlow: StateFlow<Estimation?>
    /**
     * Padded by 59: with threshold 300 this gives 359, so estimates from 300 to 359 (all shown as
     * 5 after integer division by 60) still trigger.
     */
    private val alertThreshold = threshold + 59
    private var timer : Timer? = null
    /**
     * Holds the value taken from estimation.seconds, divided by 60 only for display; -1 means no
     * usable estimate, which also makes each timer tick do nothing.
     */
    private var remainingMinutes: Int = -1
    private var lastUpdateMillis: Long = 0
    /**
     * Last value seen from the flow, so a repeated emission of the same value is ignored.
     */
    private var lastNotifiedMinutes: Int = -1
    private var fetchJob: Job? = null

    init {
        // Only the first estimation of the first stop is of interest
        stateFlow = EstimationFetcher().estimationsForStops(listOf(listOf(stop)), 10000L, null)
            .map { it.firstOrNull()?.firstOrNull()?.estimation }
            .stateIn(lifecycleOwner.lifecycleScope, null)
    }

    private fun onArrivalUpdate(estimation: Estimation?) {
        // Null, whether nothing has been fetched yet or the stop has no estimation, leaves the
        // current state untouched.
        if (estimation == null)
            return

        // A zero or negative estimate counts as no remaining time and ends the reminder through
        // applyRemainingMinutes(-1).
        if ((estimation.seconds > 0)) {
            if (estimation.seconds != lastNotifiedMinutes) {
                lastNotifiedMinutes = estimation.seconds

                // Also skips a value already in remainingMinutes, such as one the timer countdown
                // has reached.
                if (estimation.seconds != remainingMinutes) {
                    applyRemainingMinutes(estimation.seconds)
                }
            }
        } else {
            applyRemainingMinutes(-1)
        }
    }

    private fun cancelAlarm() {
        // Rebuilds the same request code and intent that scheduleAlarmClock uses, so
        // AlarmManager.cancel matches the pending alarm.
        val pendingIntent = PendingIntent.getService(
            context, id, AlarmService.updateIntent(context, id),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        manager?.cancel(pendingIntent)
    }

    private fun scheduleAlarmClock() {
        val pendingIntent = PendingIntent.getService(
            context, id, AlarmService.updateIntent(context, id),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // The current time as request code makes each show intent a separate PendingIntent instead
        // of reusing an earlier one.
        val intent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            Intent(context, AlarmService::class.java),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.run {
            val triggerTime = System.currentTimeMillis() + 10000

            val alarmClock = AlarmManager.AlarmClockInfo(triggerTime, intent)
            // On Android 12 and later, exact alarms need permission; without it nothing is
            // scheduled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                setAlarmClock(alarmClock, pendingIntent)
            } else if (canScheduleExactAlarms()) {
                setAlarmClock(alarmClock, pendingIntent)
            }
        }
    }

    @Synchronized
    private fun applyRemainingMinutes(arrivalInMinutes: Int) {
        remainingMinutes = arrivalInMinutes
        lastUpdateMillis = System.currentTimeMillis()

        // With alertThreshold 359: -1 ends the reminder, 300 gives 300-359 <= 0 and triggers, and
        // 420 gives 61 > 0 and goes to onFinish to refresh the text.
        if (remainingMinutes < 0) {
            // No remaining time
            onFinish(false)
        } else if (alertThreshold >= 0 && (remainingMinutes - alertThreshold) <= 0) {
            val minutes = context.resources.getString(
                R.string.alarm_remind, remainingMinutes / 60
            )

            listener?.triggerAlarm(this, stopLabel, minutes)
        } else {
            onFinish(false)
        }
    }

    /**
     * Cancels any earlier job and timer first, so a repeated start does not leave two collectors
     * or timers running.
     */
    override fun onStartInternal() {
        fetchJob?.cancel()
        fetchJob = lifecycleOwner.lifecycleScope.launchJob {
            stateFlow.collect { onArrivalUpdate(it) }
        }
        timer?.cancel()
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Locks the alarm, not the TimerTask, so this shares the monitor of the
                // @Synchronized methods.
                synchronized(this@BusArrivalAlarm) {
                    if (remainingMinutes < 0) {
                        return
                    }
                    val elapsed = (System.currentTimeMillis() - lastUpdateMillis) / 1000
                    // Counts down only after 120 s without an update: remaining 600 with 130 s
                    // elapsed gives 470, and because applyRemainingMinutes resets
                    // lastUpdateMillis, the next step waits another 120 s.
                    if (elapsed < 120) {
                        return
                    }

                    applyRemainingMinutes(remainingMinutes - elapsed.toInt())
                }
            }
        }, 0L, 10000L)
    }

    override fun onStopInternal() {
        fetchJob?.cancel()
        cancelAlarm()
        timer?.cancel()
        timer = null
    }

    override fun onUpdateInternal() {
        scheduleAlarmClock()
    }

    @Synchronized
    override fun onFinish(force: Boolean) {
        val resources = context.resources

        var text = ""
        val speech: String

        // Out of range or negative, the status text of the current estimate is shown instead, and
        // the speech stays empty.
        if (remainingMinutes > 43200 || remainingMinutes < 0) {
            val estimation = stateFlow.value
            if (estimation != null) {
                text = String.format(
                    resources.getString(R.string.alarm_display_status),
                    estimation.buildStatusText(context, AppEnvironment.isChinese())
                        .toString(),
                    (alertThreshold / 60).toString()
                )
            }
            speech = ""
        } else {
            val minutes = resources.getString(R.string.alarm_minutes, remainingMinutes / 60)

            // Apply 2min threshold
            val formatId = if (remainingMinutes > 120) {
                R.string.alarm_display
            } else {
                R.string.alarm_display_arriving
            }
            text = String.format(
                resources.getString(formatId), minutes,
                (alertThreshold / 60).toString()
            )

            val speechFormatId = if (remainingMinutes > 120) {
                R.string.alarm_speech
            } else {
                R.string.alarm_speech_arriving
            }
            speech = String.format(resources.getString(speechFormatId), minutes)
        }

        // A negative alertThreshold, meaning a threshold below -59, keeps only the text before the
        // first parenthesis; text without one is left unchanged.
        if (alertThreshold < 0) {
            text = text.substringBefore("(")
        }

        // The listener is notified only when forced, when the text is empty, or when it differs
        // from the last shown label, which is then updated; speech follows only for a positive
        // remaining value.
        if (force || text.isEmpty() || label != text) {
            label = text
            listener?.showReminder(this, stopLabel, text)
            if (remainingMinutes > 0) {
                listener?.speakReminder(this, speech)
            }
        }
    }
}
