package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import app.misc.Notifier
import app.model.Stop
import app.resources2.ResourceIds2
import app.settings.AppEnvironment
import app.settings.NotificationChannel2
import app.settings.SettingsHelper
import app.util3.TelemetryTracker
import androidx.core.content.ContextCompat
import app.util3.startForegroundDefault
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import java.util.concurrent.ConcurrentHashMap

/**
 * Alarm service
 */
class AlarmService : LifecycleService() {
    /** Notification manager  */
    private lateinit var notificationManager: NotificationManagerCompat

    /** Current pending alarms  */
    private val alarms: ConcurrentHashMap<Int, AlarmTask> = ConcurrentHashMap()

    /** Reminder notifier  */
    private val reminderTimer: Notifier by lazy(this::createReminderTimer)

    /**
     * The service is both the context and the lifecycle owner here; a finished alarm calls back
     * into cancelAlarm, and a reminder calls back into scheduleCancelReminder.
     */
    private val alarmCallbacks: TtsAlarmNotifier =
        TtsAlarmNotifier({ alarmId: Int -> this.cancelAlarm(alarmId) }, { remindTime: Int -> this.scheduleCancelReminder(remindTime) }, this, this.lifecycle)

    private fun createReminderTimer(): Notifier {
        return Notifier()
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    override fun onCreate() {
        super.onCreate()

        this.notificationManager = NotificationManagerCompat.from(this)
        // Alarms live only in this in-memory map, so a new instance starts with none. Any
        // notification left from an earlier process refers to an alarm that no longer exists.
        this.notificationManager.cancelAll()

        // Start as a foreground service
        startForegroundNotification()
    }

    /**
     * Intents whose action AlarmAction.fromValue does not recognise are ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        if (intent != null) {
            val action: AlarmAction? = AlarmAction.fromValue(intent.action)
            when (action) {
                AlarmAction.Create -> {
                    // Create is sent with startForegroundCompat, so the service re-enters the
                    // foreground before it builds the alarm.
                    startForegroundNotification()
                    handleCreate(intent)
                }

                AlarmAction.Cancel -> handleCancel(intent)

                AlarmAction.Update -> handleUpdate(intent)

                AlarmAction.Speech -> {
                    startForegroundNotification()
                    // A missing id gives -1. That toggles the setting stored for -1 and matches no
                    // alarm.
                    handleSpeech(intent.getIntExtra(EXTRA_ALARM_ID, -1))
                }

                AlarmAction.CancelRemind -> cancelReminder()
                else -> {}
            }
        } else {
            // A null intent is the system restarting this sticky service. The alarm map is empty
            // after a restart, so the service is stopped even on internal builds.
            stopIfIdle(true)
        }

        // Sticky: the system restarts the service after it is killed
        return Service.START_STICKY
    }

    @Synchronized
    private fun handleCreate(intent: Intent) {
        // Get stop info
        val stop: Stop = intent.getParcelableExtra<Stop>(EXTRA_STOP) ?: return

        // Start alarm
        val type: Int = intent.getIntExtra(EXTRA_TYPE, -1)
        // A missing type gives -1, which matches neither branch, so no alarm starts. A missing
        // stop returns before this point.
        when (type) {
            0 ->  {
                // The value is in seconds (see createBusArrival); -1 if absent.
                val seconds = intent.getIntExtra(EXTRA_SECONDS, -1)
                startAlarm(BusArrivalAlarm.create(
                    this,
                    nextAlarmId++,
                    stop,
                    seconds,
                    this.alarmCallbacks,
                    this
                ))
                TelemetryTracker.track(this, ResourceIds2.alarm_created)
            }

            1 -> {
                // Get location info
                val longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, -1.0)
                val latitude = intent.getDoubleExtra(EXTRA_LATITUDE, -1.0)
                // The coordinates fall back to -1.0 and the radius to 500 meters when the extras
                // are missing.
                val alertRadius = intent.getIntExtra(EXTRA_RADIUS, 500)
                startAlarm(GetOffAlarm.create(
                    this,
                    nextAlarmId++,
                    stop,
                    longitude,
                    latitude,
                    alertRadius,
                    this.alarmCallbacks,
                    this
                ))
                TelemetryTracker.track(this, ResourceIds2.alarm_created)
            }
        }
    }

    @Synchronized
    private fun handleSpeech(alarmId: Int) {
        val settings = SettingsHelper(this)
        settings.toggleAlarmSpeech(alarmId)
        // onStop forces the alarm to post its notification again, so it reflects the speech state
        // toggled just above.
        this.alarms[alarmId]?.onStop()

        val stringId: Int = if (settings.isAlarmSpeechEnabled(alarmId)) ResourceIds2.alarm_speech_on else ResourceIds2.alarm_speech_off
        TelemetryTracker.track(this, stringId)
    }

    @Synchronized
    private fun handleCancel(intent: Intent) {
        cancelAlarm(intent.getIntExtra(EXTRA_ALARM_ID, -1))
        TelemetryTracker.track(this, ResourceIds2.alarm_cancelled)
    }

    @Synchronized
    private fun cancelReminder() {
        this.reminderTimer.stop()
        stopIfIdle(false)
    }

    @Synchronized
    private fun handleUpdate(intent: Intent) {
        updateAlarm(intent.getIntExtra(EXTRA_ALARM_ID, -1))
    }

    @Synchronized
    private fun cancelAlarm(alarmId: Int) {
        // Pause before removing, so the task's work stops while it can still be reached. The alarm
        // id is also its notification id.
        this.alarms[alarmId]?.onPause()
        this.alarms.remove(alarmId)
        this.notificationManager.cancel(alarmId)
        stopIfIdle(false)
    }

    @Synchronized
    private fun startAlarm(alarm: AlarmTask) {
        alarm.onStart()
        // The map entry is added only after onStart returns.
        this.alarms[alarm.id] = alarm

        // Speech is off for a new alarm
        SettingsHelper(this).setAlarmSpeechEnabled(false, alarm.id)
    }

    @Synchronized
    private fun updateAlarm(alarmId: Int) {
        this.alarms[alarmId]?.onUpdate()
        stopIfIdle(false)
    }

    /**
     * Start foreground service
     */
    @Synchronized
    private fun startForegroundNotification() {
        // Below Android O nothing is promoted to the foreground here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // The location type applies from Android Q, since a get-off alarm reads location while
        // running. Before Q no type is passed.
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            null
        }

        startForegroundDefault(903, NotificationChannel2.ForegroundServiceChannel, foregroundServiceType)
    }

    /**
     * Stop foreground service if idle
     */
    @Synchronized
    private fun stopIfIdle(forceStop: Boolean) {
        // This only acts once no alarm remains. Internal builds keep their notifications and keep
        // the service alive unless forceStop is set.
        if (this.alarms.isEmpty()) {
            if (AppEnvironment.isInternalBuild) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                if (forceStop) {
                    stopSelf()
                }
            } else {
                this.notificationManager.cancelAll()
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * remindTime is in seconds, for example 30 schedules the cancel 30000 ms later. Each call
     * starts its own HandlerThread.
     */
    private fun scheduleCancelReminder(remindTime: Int) {
        this.reminderTimer.start()

        val thread = HandlerThread("cancelRemind")
        thread.start()

        val handler = Handler(thread.getLooper())
        handler.postDelayed({ cancelReminderThread(thread) }, (remindTime * 1000).toLong())
    }

    private fun cancelReminderThread(thread: HandlerThread) {
        // This runs on the HandlerThread; cancelReminder is synchronized, so it cannot interleave
        // with the handlers called from onStartCommand.
        cancelReminder()

        // quitSafely lets this one-shot thread end once the posted callback has run.
        thread.quitSafely()
    }

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_STOP = "stop"
        private const val EXTRA_LONGITUDE = "long"
        private const val EXTRA_LATITUDE = "lat"
        private const val EXTRA_RADIUS = "radius"
        private const val EXTRA_ALARM_ID = "alarmId"
        private const val EXTRA_SECONDS = "seconds"

        /** Next alarm id  */
        @Volatile
        private var nextAlarmId: Int = 100000

        fun createBusArrival(context: Context, stop: Stop, minutesBeforeArrival: Int) {
            // Start arrival alarm
            val intent = Intent(context, AlarmService::class.java)
            // The action strings must match what AlarmAction.fromValue parses in onStartCommand.
            intent.action = "Create"
            intent.putExtra(EXTRA_TYPE, 0)
            intent.putExtra(EXTRA_STOP, stop)
            // Minutes become seconds, for example 5 minutes is stored as 300.
            intent.putExtra(EXTRA_SECONDS, minutesBeforeArrival * 60)
            ContextCompat.startForegroundService(context, intent)
        }

        fun createGetOff(context: Context, stop: Stop, longitude: Double, latitude: Double, alertRadius: Int) {
            // Start a get off alarm service
            val intent = Intent(context, AlarmService::class.java)
            intent.action = "Create"
            intent.putExtra(EXTRA_TYPE, 1)
            intent.putExtra(EXTRA_STOP, stop)
            intent.putExtra(EXTRA_LONGITUDE, longitude)
            intent.putExtra(EXTRA_LATITUDE, latitude)
            intent.putExtra(EXTRA_RADIUS, alertRadius)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Intent to update an alarm
         *
         * @param context Context
         * @param alarmId Alarm id
         */
        fun updateIntent(context: Context, alarmId: Int): Intent {
            val intent = Intent(context, AlarmService::class.java)
            intent.action = "Update"
            intent.putExtra(EXTRA_ALARM_ID, alarmId)
            return intent
        }

        /**
         * Intent to cancel an alarm
         *
         * @param context Context
         * @param alarmId Alarm id
         */
        fun cancelIntent(context: Context, alarmId: Int): Intent {
            val intent = Intent(context, AlarmService::class.java)
            intent.action = "Cancel"
            intent.putExtra(EXTRA_ALARM_ID, alarmId)
            return intent
        }

        /**
         * Intent to cancel the current remind notification
         *
         * @param context Context
         * @param alarmId Alarm id
         */
        fun cancelRemindIntent(context: Context, alarmId: Int): Intent {
            val intent = Intent(context, AlarmService::class.java)
            intent.action = "CancelRemind"
            intent.putExtra(EXTRA_ALARM_ID, alarmId)
            return intent
        }

        /**
         * Intent to toggle speech for an alarm
         *
         * @param context Context
         * @param alarmId Alarm id
         */
        fun speechIntent(context: Context, alarmId: Int): Intent {
            val intent = Intent(context, AlarmService::class.java)
            intent.action = "Speech"
            intent.putExtra(EXTRA_ALARM_ID, alarmId)
            return intent
        }

        /**
         * View route
         *
         * @param context Context
         * @param alarm Alarm task
         * @param openDefaultRoute Whether to pass the alarm id to the route screen
         */
        fun routeIntent(context: Context, alarm: AlarmTask, openDefaultRoute: Boolean): Intent {
            // The alarm id goes to the route screen only when openDefaultRoute is true.
            val alarmId: Int? = if (openDefaultRoute) alarm.id else null

            return RouteActivityV2.createIntent(context, alarm.stop, alarmId)
        }
    }
}
