/*
 * Wraps each NativeAnalytics.EventType. With no toString override it prints the constant name, so
 * SCREEN_VIEW wraps SCREENVIEW yet prints SCREEN_VIEW.
 */
package analytics

enum class EventType2(@JvmField val eventType: NativeAnalytics.EventType) {
    
    STANDARD(NativeAnalytics.EventType.STANDARD),
    SCREEN_VIEW(NativeAnalytics.EventType.SCREENVIEW),
    TIMED_START(NativeAnalytics.EventType.TIMED_START),
    TIMED_END(NativeAnalytics.EventType.TIMED_END),
    NOTIFICATION(NativeAnalytics.EventType.NOTIFICATION),
    WIDGET(NativeAnalytics.EventType.WIDGET)
}
