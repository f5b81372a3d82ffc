/*
 * Keeps the most recent screen and lifecycle event with their times, and uses them to enrich new
 * events. AppLifecycleEventGenerator builds events through createEvent, which adds
 * previous-screen, previous-lifecycle and sequence params to a copy of the caller's params. It
 * then notifies this tracker through onEvent, which records the new state, so each event describes
 * what came before it. One shared instance is used, and every state write goes through a
 * synchronized method.
 */
package analytics

import java.util.Locale

class SessionTracker : EventObserver {
    @Volatile
    private var lastScreenName: String? = null
    @Volatile
    private var lastScreenTimestamp: Long = 0
    @Volatile
    private var lastLifecycleEvent: AppLifecycleEventGenerator.LifecycleEventType? = null
    @Volatile
    private var lastLifecycleTimestamp: Long = 0
    @Volatile
    private var eventSeq: Int = 0
    /**
     * Events older than this (86,400,000 ms) are reported as invalid instead of being copied into
     * params.
     */
    private var maxStaleMillis: Long = (1000 * 60 * 60 * 24).toLong() //24 hrs
    private var lifecycleInvalidKey = "ya_invalid_ts_lifecycle"
    private var screenInvalidKey = "ya_invalid_ts_screen"

    override fun onEvent(event: AnalyticsEvent) {
        val eventType = event.type
        if (eventType == NativeAnalytics.EventType.SCREENVIEW) {
            setScreenEvent(event.eventName, System.currentTimeMillis())
        } else if (eventType == NativeAnalytics.EventType.LIFECYCLE) {
            // Expects the event name to be a LifecycleEventType label, because the name is
            // uppercased and looked up by constant name; for example, app_inact becomes APP_INACT.
            setLifecycleEvent(AppLifecycleEventGenerator.LifecycleEventType.valueOf(event.eventName.uppercase(Locale.ENGLISH)), System.currentTimeMillis())
            // app_inact clears the screen timestamp, and app_act restarts it only while it is
            // still cleared. After a return to the foreground, prsevets is therefore the
            // activation time, not the original screen time.
            if (event.eventName == AppLifecycleEventGenerator.LifecycleEventType.APP_INACT.toString()) {
                resetScreenTimestamp()
            }
            if (event.eventName == AppLifecycleEventGenerator.LifecycleEventType.APP_ACT.toString()) {
                startScreenTimer(System.currentTimeMillis())
            }
        }
    }

    @Synchronized
    fun addSeqNumber(pp: MutableMap<String, Any?>) {
        // Post-increment, so the first lifecycle event gets lseq 0, the next gets 1, and so on
        // within this process.
        pp["lseq"] = eventSeq++
    }

    @Synchronized
    fun addLifecycleParams(pp: MutableMap<String, Any?>) {
        val lifecycleEvent = lastLifecycleEvent
        if (lifecycleEvent != null) {
            // Example: a lifecycle event recorded 25 hours ago is past the 24-hour limit.
            // ya_invalid_ts_lifecycle is logged, and prlevent and prlevets are left out.
            if (System.currentTimeMillis() - lastLifecycleTimestamp > maxStaleMillis) {
                NativeAnalytics.getInstance().logStandardEvent(lifecycleInvalidKey, null)
            } else {
                pp["prlevent"] = lifecycleEvent.toString()
                // The timestamp is kept in milliseconds and written as a string.
                pp["prlevets"] = lastLifecycleTimestamp.toString()
            }
        }
    }

    //copies the previous screen event and its timestamp into pp unless they are stale
    @Synchronized
    fun addScreenParams(pp: MutableMap<String, Any?>) {
        // A zero timestamp means the screen time was cleared by app_inact or never set. In that
        // case nothing is added and nothing is logged.
        if (lastScreenTimestamp != 0L && lastScreenName != null) {
            if (System.currentTimeMillis() - lastScreenTimestamp > maxStaleMillis) {
                NativeAnalytics.getInstance().logStandardEvent(screenInvalidKey, null)
            } else {
                pp.put("prsevent", lastScreenName)
                pp.put("prsevets", lastScreenTimestamp.toString())
            }
        }
    }

    @Synchronized
    fun resetScreenTimestamp() {
        lastScreenTimestamp = 0
    }

    fun createEvent(eventType: NativeAnalytics.EventType,
                    name: String,
                    timestamp: Long,
                    params: Map<String, Any?>?,
                    segments: List<Map<String, String>>?,
                    userGenerated: Boolean,
                    deviceType: String?,
                    sessionKey: String?,
                    clientAppId: String?,
                    clientId: Long,
                    category: NativeAnalytics.EventCategory?,
                    extraParams: Map<String, Any?>?): AnalyticsEvent {
        var eventParams: MutableMap<String, Any?> = params?.toMutableMap() ?: HashMap()
        // Screen views get only the previous-screen params. Lifecycle events also get the
        // previous-lifecycle params and a sequence number. Other types keep just the copied
        // params.
        if (eventType === NativeAnalytics.EventType.SCREENVIEW) {
            addScreenParams(eventParams)
        } else if (eventType === NativeAnalytics.EventType.LIFECYCLE) {
            addScreenParams(eventParams)
            addLifecycleParams(eventParams)
            addSeqNumber(eventParams)
        }

        return AnalyticsEvent(eventType, name, timestamp, eventParams, segments, userGenerated, deviceType, sessionKey, clientAppId, clientId, category, extraParams)
    }

    @Synchronized
    fun setLifecycleEvent(lifecycleEvent: AppLifecycleEventGenerator.LifecycleEventType, timestamp: Long) {
        lastLifecycleEvent = lifecycleEvent
        lastLifecycleTimestamp = timestamp
    }

    @Synchronized
    fun setScreenEvent(screenName: String, timestamp: Long) {
        lastScreenName = screenName
        lastScreenTimestamp = timestamp
    }

    @Synchronized
    fun startScreenTimer(timestamp: Long) {
        // Only a cleared timer with a non-blank screen name is restarted. An app_act that arrives
        // while a screen time is still set leaves that time unchanged.
        if (lastScreenTimestamp == 0L) {
            val screenName = lastScreenName
            if (screenName != null && !screenName.isBlank()) {
                lastScreenTimestamp = timestamp
            }
        }
    }

    companion object {
        @Volatile
        private var instance: SessionTracker? = null
        private val lock = Any()

        fun getSharedInstance(): SessionTracker {
            // Double-checked locking: the volatile field makes the instance visible to other
            // threads once it is set, and the lock ensures only one instance is created.
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = SessionTracker()
                    }
                }
            }
            return instance!!
        }
    }
}
