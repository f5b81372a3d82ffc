package analytics

import analytics.NativeAnalytics.EventCategory
import analytics.NativeAnalytics.EventType

/**
 * An analytics event with a Begin Time so
 * the total Length of event can be calculated
 * so we can log it when the event is completed.
 */
class TimedEvent : AnalyticsEvent {
    private var startTime: Long = 0
    private var timerName: String? = null
    /**
     * Marks this event as timed
     */
    private var isTimed = true

    constructor(eventType: EventType,
                eventName: String,
                timeStamp: Long,
                params: Map<String, Any?>?, userGenerated: Boolean,
                deviceType: String?, sessionKey: String?, clientAppId: String?,
                timerName: String?, sequenceNumber: Long, category: EventCategory?) :
            super(eventType, eventName, timeStamp, params, null, userGenerated,
                    deviceType, sessionKey, clientAppId, sequenceNumber, category, null) {
        this.timerName = timerName
        isTimed = true
    }

    /**
     * Copy Constructor
     * @param ysnEvent the event to copy
     */
    constructor(ysnEvent: AnalyticsEvent) : super(ysnEvent) {
        // Copying a plain AnalyticsEvent gives no timer name. startTime is not copied, so a copy
        // starts at 0.
        timerName = if (ysnEvent is TimedEvent) ysnEvent.timerName else null
        isTimed = true
    }

    /**
     * Before start() runs, startTime is 0, so this returns the current epoch millis rather than a
     * duration.
     */
    fun getElapsedMillis(): Long {return System.currentTimeMillis() - startTime}

    /** Getter for the timer name
     * @return Timer name
     */
    fun getTimerName(): String? {return timerName}

    /**
     * Called by the store when it handles a TIMED_START copy.
     */
    internal fun start(){startTime = System.currentTimeMillis()}
}
