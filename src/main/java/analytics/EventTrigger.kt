/*
 * Wraps each NativeAnalytics.EventCategory one to one; toString returns the wrapped category's
 * text.
 */
package analytics

enum class EventTrigger(@JvmField val trigger: NativeAnalytics.EventCategory) {
    
    LIFECYCLE(NativeAnalytics.EventCategory.LIFECYCLE),
    SCROLL(NativeAnalytics.EventCategory.SCROLL),
    SWIPE(NativeAnalytics.EventCategory.SWIPE),
    ZOOM(NativeAnalytics.EventCategory.ZOOM),
    ROTATE_SCREEN(NativeAnalytics.EventCategory.ROTATE_SCREEN),
    TAP(NativeAnalytics.EventCategory.TAP),
    SCREEN_VIEW(NativeAnalytics.EventCategory.SCREEN_VIEW),
    NOTIFICATION(NativeAnalytics.EventCategory.NOTIFICATION),
    /**
     * Analytics2.trackEvent falls back to this value when a caller passes a null trigger.
     */
    UNCATEGORIZED(NativeAnalytics.EventCategory.UNCATEGORIZED);
    
    override fun toString(): String {
        return trigger.toString()
    }
}
