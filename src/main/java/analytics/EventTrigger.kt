package analytics

/**
 * Wraps the SDK event categories one to one; Analytics2.trackEvent uses UNCATEGORIZED when none is
 * given.
 */
enum class EventTrigger(@JvmField val trigger: AnalyticsManager.EventCategory) {
    
    LIFECYCLE(AnalyticsManager.EventCategory.LIFECYCLE),
    SCROLL(AnalyticsManager.EventCategory.SCROLL),
    SWIPE(AnalyticsManager.EventCategory.SWIPE),
    ZOOM(AnalyticsManager.EventCategory.ZOOM),
    ROTATE_SCREEN(AnalyticsManager.EventCategory.ROTATE_SCREEN),
    TAP(AnalyticsManager.EventCategory.TAP),
    SCREEN_VIEW(AnalyticsManager.EventCategory.SCREEN_VIEW),
    NOTIFICATION(AnalyticsManager.EventCategory.NOTIFICATION),
    UNCATEGORIZED(AnalyticsManager.EventCategory.UNCATEGORIZED);
    
    /**
     * Gives the wrapped SDK category's string, not this constant's name.
     */
    override fun toString(): String {
        return trigger.toString()
    }
}
