package analytics

/**
 * Unlike the other wrappers here, toString is not overridden, so it gives the constant name.
 */
enum class EventType2(@JvmField val eventType: AnalyticsManager.EventType) {
    
    STANDARD(AnalyticsManager.EventType.STANDARD),
    SCREEN_VIEW(AnalyticsManager.EventType.SCREENVIEW),
    TIMED_START(AnalyticsManager.EventType.TIMED_START),
    TIMED_END(AnalyticsManager.EventType.TIMED_END),
    NOTIFICATION(AnalyticsManager.EventType.NOTIFICATION),
    WIDGET(AnalyticsManager.EventType.WIDGET)
}
