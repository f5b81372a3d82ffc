/*
 * Turns Android activity lifecycle callbacks into app_start, app_act, app_inact, app_install and
 * app_first_act analytics events. Each event is built through the shared SessionTracker, which
 * adds session params. It is then handed to every EventStore, and to TrackingManager when that is
 * initialized; for app_start, app_act and app_inact it also goes to registered observers, which
 * include SessionTracker itself. The LifecycleCallbacks inner class must be registered with the
 * Application for activity events to flow. It updates the shared activeCount, isLaunching and
 * foregroundEnabled state that decide the app state name and whether an event is sent. First-visit
 * and first-act times persist in SharedPreferences across launches.
 */
package analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Every event this class emits goes to stores. The context may be null: preference reads and saves
 * then log through logInvalidPrefs or are skipped, the device type stays null, and power-save mode
 * reads as false.
 */
class AppLifecycleEventGenerator(private val stores: List<EventStore>, private val context: Context?, private val logLevel: NativeAnalytics.LogLevel = NativeAnalytics.LogLevel.YSNLogLevelNone) : ObservableSource() {
    enum class LifecycleEventType(val label: String) {
        APP_START("app_start"),
        APP_STOP("app_stop"),
        APP_ACT("app_act"),
        APP_INACT("app_inact");
        override fun toString(): String = label
    }

    private var deviceTypeDetector: DeviceTypeDetector? = context?.let { DeviceTypeDetector(it) }
    private var deviceTypeName: String? = null
    /**
     * Number of activities currently resumed. It rises on each resume and falls on each pause, and
     * a value above zero counts as foreground.
     */
    private var activeCount: Int = 0
    private val processName: String? = ErrorReporter.getProcessName()
    /**
     * Defaults to true. It is recomputed only in sendAppStartEvent, and only when a process name
     * is known, by comparing that name with the package name.
     */
    private var isAppProcess: Boolean = true
    /**
     * True until the first activity resume, so events built before then carry the launching state
     * in their session key.
     */
    private var isLaunching: Boolean = true
    /**
     * Main-thread handler used only to delay and cancel backgroundRunnable.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Used with process detection on. While true, the next move from zero to one resumed activity
     * sends app_act. It is cleared when app_act is sent and set again only when backgroundRunnable
     * sends app_inact.
     */
    private var foregroundEnabled: Boolean = true

    enum class AppState(private val label: String) {
        FOREGROUND("foreground"),
        BACKGROUND("background"),
        LAUNCHING("launching"),
        UNKNOWN("unknown");
        override fun toString(): String = label
    }

    // Runs once the app has stayed in the background for the delay after the last pause
    private val backgroundRunnable: Runnable = Runnable {
        // Re-arms app_act before sending app_inact, so the next resume after a real backgrounding
        // is sent as a new activation.
        foregroundEnabled = true
        sendInactiveEvent()
    }

    fun getSdkVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getFirstVisitPrefs(): SharedPreferences? {
        // Returns null only when the generator has no context.
        return context?.getSharedPreferences("firstVisit", Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
    }

    fun getFirstVisitTimestamp(): Long {
        val firstVisitPrefs = getFirstVisitPrefs()
        if (firstVisitPrefs == null) {
            logInvalidPrefs()
            return -1
        }
        // A result of -1 means no first visit has been stored yet.
        return firstVisitPrefs.getLong("fvisitts", -1)
    }

    fun getFirstActTimestamp(): Long {
        val firstActPrefs = context?.getSharedPreferences("appFirstAct", Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
        var firstActTime = (-1).toLong()
        if (firstActPrefs != null) {
            firstActTime = firstActPrefs.getLong("app_first_act_timestamp", -1)
            // When no first-act time is stored, it falls back to the first-visit time and saves
            // that, so later calls return the same value. If the first-visit time is also -1, then
            // -1 is saved and the fallback runs again on the next call.
            if (firstActTime == (-1).toLong()) {
                firstActTime = getFirstVisitTimestamp()
                saveFirstActTimestamp(firstActTime)
            }
        } else {
            logInvalidPrefs()
        }
        return firstActTime
    }

    fun saveFirstVisitTimestamp(firstVisitTime: Long) {
        // Non-positive times, including the -1 not-found marker, are never written.
        if (firstVisitTime > 0) {
            val firstVisitPrefs = getFirstVisitPrefs()
            if (firstVisitPrefs != null) {
                firstVisitPrefs.edit()
                    .putLong("fvisitts", firstVisitTime)
                    .apply()
            } else {
                logInvalidPrefs()
            }
        }
    }

    fun saveFirstActTimestamp(firstActTimestamp: Long) {
        val firstActPrefs = context?.getSharedPreferences("appFirstAct", Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
        if (firstActPrefs != null) {
            firstActPrefs.edit().putLong("app_first_act_timestamp", firstActTimestamp).apply()
        } else {
            logInvalidPrefs()
        }
    }

    fun logInvalidPrefs() {
        // Logs only when the configured level is at least basic. The report goes out both as a log
        // line and as an invalid_prefs standard event.
        if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel()) {
            val logMsg = "Invalid SharedPreferences for FIRST_VISIT_TIMESTAMP"
            EventLogger.logMessage(logMsg)
            NativeAnalytics.getInstance().logEvent(
                "invalid_prefs",
                0,
                NativeAnalytics.EventType.STANDARD,
                false,
                null,
                null,
                3,
                "sampleanalytics_android"
            )
        }
    }

    init {
        // Registers the shared SessionTracker, so notifyObservers keeps its last lifecycle and
        // screen state current.
        addObserver(SessionTracker.getSharedInstance()) //so it gets notified on all events
    }

    fun notifyStores(event: AnalyticsEvent) {
        for (store in stores) {
            store.sendEvent(event)
        }
    }

    fun isForeground(): Boolean {
        return activeCount > 0
    }

    fun getAppStateName(): String {
        // Checked in this order: launching until the first resume, then foreground while any
        // activity is resumed, otherwise background.
        return if (isLaunching) {
            AppState.LAUNCHING.toString()
        } else if (isForeground()) {
            AppState.FOREGROUND.toString()
        } else AppState.BACKGROUND.toString()
    }

    fun createLifecycleCallbacks(): LifecycleCallbacks {
        return LifecycleCallbacks()
    }

    fun trackFirstAct() {
        val firstActPrefs = context?.getSharedPreferences("appFirstAct", Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS) ?: return
        // The stored flag defaults to true, so the event is sent only while the flag is absent or
        // true. The flag is cleared right after the stores receive the event.
        if (firstActPrefs.getBoolean("firstact", true)) {
            val sessionTracker: SessionTracker = SessionTracker.getSharedInstance()
            val event = sessionTracker.createEvent(
                NativeAnalytics.EventType.STANDARD,
                "app_first_act",
                timestamp = 0,
                params = null,
                segments = null,
                userGenerated = false,
                deviceType = getDeviceTypeName(),
                sessionKey = buildSessionKey(getDeviceTypeName()),
                clientAppId = "sampleanalytics_android",
                clientId = NativeAnalytics.getInstance().nextEventIndex(),
                category = NativeAnalytics.EventCategory.LIFECYCLE,
                extraParams = null
            )
            notifyStores(event)
            firstActPrefs.edit().putBoolean("firstact", false).apply()
            // Overwrites the first-act time with the current time in seconds. getFirstActTimestamp
            // then returns this value instead of its first-visit fallback.
            saveFirstActTimestamp(System.currentTimeMillis() / 1000)
            if (TrackingManager.isInitialized()) {
                TrackingManager.getInstance().sendEvent(
                    event.eventName,
                    EventType2.STANDARD,
                    event.timestamp,
                    event.userGenerated,
                    event.params,
                    event.segments,
                    clientEvents = null,
                    clientAppId = event.clientAppId,
                    eventTrigger = EventTrigger.LIFECYCLE
                )
            }
        }
    }

    fun isPowerSaveMode(): Boolean {
        // False when there is no context or no power service.
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return powerManager?.isPowerSaveMode == true
    }

    /**
     * Tracks activity resumes and pauses to send app_act and app_inact events.
     */
    inner class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // On API 29 and above, each activity creation refreshes the ui_mode global param from
            // the application's current night mode.
            if (getSdkVersion() >= 29) {
                NativeAnalytics.getInstance().setGlobalParam(
                    "ui_mode",
                    getUiModeName(activity.applicationContext)
                )
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // With process detection on, only the move from zero to one resumed activity matters.
            // If foregroundEnabled is set (at start, or after a delayed app_inact), app_act is
            // sent. If a pause is still inside its 700 ms delay, the pending app_inact is
            // cancelled instead. Switching from activity A to activity B therefore sends nothing:
            // A pauses and the count goes from 1 to 0, then B resumes and the count goes from 0 to
            // 1. Without detection, every resume sends app_act.
            isLaunching = false
            activeCount++
            val trigger = ActivityTrigger.fromActivity(activity)
            if (isProcessDetectionEnabled()) {
                if (activeCount == 1) {
                    if (foregroundEnabled) {
                        sendActivityEvent(trigger)
                        foregroundEnabled = false
                    } else {
                        //cancel the pending background runnable
                        handler.removeCallbacks(backgroundRunnable)
                    }
                }
            } else {
                sendActivityEvent(trigger)
            }
        }

        /**
         * Read once, on first use, from its own preference file, and defaults to false. Later
         * changes to the stored flag are not seen by this callbacks instance.
         */
        private val processDetectionFlag: Boolean by lazy {
            var isEnabled = false
            if (context != null) {
                val pref = context.getSharedPreferences("ya_enableProcessLifeCycleDetection_Preference", Context.MODE_PRIVATE)
                if (pref != null) {
                    isEnabled = pref.getBoolean("enableProcessLifeCycleDetection", false)
                }
            }
            isEnabled
        }

        private fun isProcessDetectionEnabled(): Boolean {
            return processDetectionFlag
        }

        override fun onActivityPaused(activity: Activity) {
            // With detection on, dropping to zero resumed activities schedules app_inact 700 ms
            // later instead of sending it at once. Without detection, every pause sends app_inact
            // immediately.
            activeCount--
            if (isProcessDetectionEnabled()) {
                if (activeCount == 0) {
                    handler.postDelayed(backgroundRunnable, 700L)
                }
            } else {
                sendInactiveEvent()
            }
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun sendActivityEvent(trigger: ActivityTrigger) {
        // Runs first, so app_first_act and its saved time exist before app_first_act_timestamp is
        // read below.
        trackFirstAct()
        val appActParams: MutableMap<String, Any?> = HashMap()
        appActParams["appproc"] = isAppProcess
        appActParams["procname"] = processName
        appActParams["s_trig_type"] = trigger.triggerType
        appActParams["s_trig_name"] = trigger.name
        appActParams["ya_s_trig_ncid"] = trigger.ncid

        appActParams["ya_s_trig_ref_url"] = trigger.refUrl
        appActParams["app_first_act_timestamp"] = getFirstActTimestamp()

        //add low power mode flag
        if (isPowerSaveMode()) {
            appActParams["low_power_mode"] = true
        }

        val sessionTracker: SessionTracker = SessionTracker.getSharedInstance()
        // Built through SessionTracker, so the lifecycle params describe the state before this
        // activation. Observers, including the tracker, are notified only after the stores receive
        // the event.
        val event = sessionTracker.createEvent(
            NativeAnalytics.EventType.LIFECYCLE,
            LifecycleEventType.APP_ACT.label,
            timestamp = 0,
            params = appActParams,
            segments = null,
            userGenerated = false,
            deviceType = getDeviceTypeName(),
            sessionKey = buildSessionKey(getDeviceTypeName()),
            clientAppId = "sampleanalytics_android",
            clientId = NativeAnalytics.getInstance().nextEventIndex(),
            category = NativeAnalytics.EventCategory.LIFECYCLE,
            extraParams = null
        )
        notifyStores(event)
        notifyObservers(event)

        // When TrackingManager is initialized, an activation triggers its asynchronous start if
        // that start is enabled and has not happened yet. Otherwise the skip is reported as an
        // oa_not_initialized event with an error message.
        if (TrackingManager.isInitialized()) {
            if (TrackingManager.mIsEnableComscore && !TrackingManager.comscoreStarted) {
                TrackingManager.startComscoreAsync()
            }
        } else {//not initialized, so comscore is not started; the skip is logged instead
            val eventParams = HashMap<String, Any>()
            eventParams["error_message"] =
                "Analytics.enableComscore() skipped in YSNAppLifecycleEventGenerator due to potential race condition"
            NativeAnalytics.getInstance().logEvent(
                "oa_not_initialized",
                spaceId = 0.toLong(),
                eventType = NativeAnalytics.EventType.STANDARD,
                userGenerated = false,
                params = eventParams,
                segmentValues = null,
                priority = 3,
                place = "sampleanalytics_android"
            )


        }

        if (TrackingManager.isInitialized()) {
            // Forwarded with the other tracker's STANDARD type and the LIFECYCLE trigger.
            TrackingManager.getInstance().sendEvent(
                event.eventName,
                EventType2.STANDARD,
                event.timestamp,
                event.userGenerated,
                event.params,
                event.segments,
                clientEvents = null,
                clientAppId = event.clientAppId,
                eventTrigger = EventTrigger.LIFECYCLE
            )
        }
    }

    fun sendInactiveEvent() {
        // Carries only the process fields. Unlike app_act, it has no trigger, first-act or
        // power-save params.
        val appInactParams: MutableMap<String, Any?> = HashMap()
        appInactParams["appproc"] = isAppProcess
        appInactParams["procname"] = processName

        val sessionTracker: SessionTracker = SessionTracker.getSharedInstance()
        val event = sessionTracker.createEvent(
            NativeAnalytics.EventType.LIFECYCLE,
            LifecycleEventType.APP_INACT.label,
            timestamp = 0,
            params = appInactParams,
            segments = null,
            userGenerated = false,
            deviceType = getDeviceTypeName(),
            sessionKey = buildSessionKey(getDeviceTypeName()),
            clientAppId = "sampleanalytics_android",
            clientId = NativeAnalytics.getInstance().nextEventIndex(),
            category = NativeAnalytics.EventCategory.LIFECYCLE,
            extraParams = null
        )
        notifyStores(event)
        // Lets SessionTracker record app_inact and clear its screen timestamp, so screen params
        // stop until the next app_act.
        notifyObservers(event)

        if (TrackingManager.isInitialized()) {
            TrackingManager.getInstance().sendEvent(
                event.eventName,
                EventType2.STANDARD,
                event.timestamp,
                event.userGenerated,
                event.params,
                event.segments,
                clientEvents = null,
                clientAppId = event.clientAppId,
                eventTrigger = EventTrigger.LIFECYCLE
            )
        }
    }

    fun getDeviceTypeName(): String? {
        // Caches the first detected type. Without a context the detector is null, and this keeps
        // returning null.
        if (deviceTypeName == null) {
            val detector = deviceTypeDetector
            if (detector != null) {
                deviceTypeName = detector.getDeviceType().toString()
            }
        }
        return deviceTypeName
    }

    // Maps the device type and the current app state to a session key
    fun buildSessionKey(deviceType: String?): String {
        // Falls back to the plain app state name, such as foreground, when mapContainerState
        // returns null for the pair.
        return NativeAnalytics.mapContainerState(deviceType, getAppStateName()) ?: getAppStateName()
    }

    fun sendAppStartEvent() {
        //reset event sequence number
        NativeAnalytics.getInstance().logTimedStart(
            eventName = "snpy_event_seq_reset",
            spaceId = 0,
            userGenerated = false,
            params = null,
            priority = 2,
            place = "sampleanalytics_android",
            subPlace = null,
            category = NativeAnalytics.EventCategory.UNCATEGORIZED
        )
        val appStartParams: MutableMap<String, Any?> = HashMap()

        // The process params and isAppProcess are set only when the process name is known.
        // Otherwise isAppProcess keeps its default of true and app_start carries no process
        // params.
        if (processName != null) {
            appStartParams["procname"] = processName
            isAppProcess = processName == context?.packageName
            appStartParams["appproc"] = isAppProcess
        }
        // The first-visit time comes from the preference file, then from Yi13nHolder, and
        // otherwise is taken as the current time in seconds. Only that last case sends
        // app_install. A value taken from Yi13nHolder is saved as well, so the next start reads it
        // from the file.
        var fvisitts = getFirstVisitTimestamp()
        if (fvisitts <= 0) {
            fvisitts = Yi13nHolder.getInstance().firstVisitTimestamp.toLong()
            if (fvisitts <= 0) {
                fvisitts = System.currentTimeMillis() / 1000
                if (logLevel.getLevel() >= NativeAnalytics.LogLevel.YSNLogLevelBasic.getLevel()) {
                    val logMsg = "First Visit, Welcome! fvts = $fvisitts"
                    EventLogger.logMessage(logMsg)
                }
                // app_install goes to the stores and to TrackingManager only; observers are not
                // notified. Because its type is STANDARD, createEvent adds no session params.
                val event: AnalyticsEvent = SessionTracker.getSharedInstance().createEvent(
                    NativeAnalytics.EventType.STANDARD,
                    "app_install",
                    timestamp = 0,
                    params = appStartParams,
                    segments = null,
                    userGenerated = false,
                    deviceType = getDeviceTypeName(),
                    sessionKey = buildSessionKey(getDeviceTypeName()),
                    clientAppId = "sampleanalytics_android",
                    clientId = NativeAnalytics.getInstance().nextEventIndex(),
                    category = NativeAnalytics.EventCategory.LIFECYCLE,
                    extraParams = null
                )
                notifyStores(event)
                if (TrackingManager.isInitialized()) {
                    TrackingManager.getInstance().sendEvent(
                        event.eventName,
                        EventType2.STANDARD,
                        event.timestamp,
                        event.userGenerated,
                        event.params,
                        event.segments,
                        clientEvents = null,
                        clientAppId = event.clientAppId,
                        eventTrigger = EventTrigger.LIFECYCLE
                    )
                }
            }
            saveFirstVisitTimestamp(fvisitts)
        }
        // Every store receives the first-visit time as a string, whichever source it came from. By
        // this point the value is always positive.
        for (store in stores) {
            store.putString("fvisitts", fvisitts.toString())
        }
        // app_start is given the same params map as app_install. createEvent copies it, so session
        // params added to one event do not reach the other.
        val event = SessionTracker.getSharedInstance().createEvent(
            NativeAnalytics.EventType.LIFECYCLE,
            LifecycleEventType.APP_START.label,
            timestamp = 0,
            params = appStartParams,
            segments = null,
            userGenerated = false,
            deviceType = getDeviceTypeName(),
            sessionKey = buildSessionKey(getDeviceTypeName()),
            clientAppId = "sampleanalytics_android",
            clientId = NativeAnalytics.getInstance().nextEventIndex(),
            category = NativeAnalytics.EventCategory.LIFECYCLE,
            extraParams = null
        )
        notifyStores(event)
        notifyObservers(event)

        if (TrackingManager.isInitialized()) {
            TrackingManager.getInstance().sendEvent(
                event.eventName,
                EventType2.STANDARD,
                event.timestamp,
                event.userGenerated,
                event.params,
                event.segments,
                clientEvents = null,
                clientAppId = event.clientAppId,
                eventTrigger = EventTrigger.LIFECYCLE
            )
        }
    }

    companion object {
        /**
         * Masks the night bits of uiMode. The undefined value 0 maps to unknown, and no and yes
         * map to light and dark. Any other value, or a null context, gives error.
         */
        fun getUiModeName(context: Context?) = if (context != null) {
            when (context.getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                0 -> "unknown"
                Configuration.UI_MODE_NIGHT_NO -> "light"
                Configuration.UI_MODE_NIGHT_YES -> "dark"
                else -> "error"
            }
        } else {
            "error"
        }
    }


}
