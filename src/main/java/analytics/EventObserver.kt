/*
 * Callback that ObservableSource invokes with the events it publishes.
 */
package analytics

interface EventObserver {
    fun onEvent(event: AnalyticsEvent)
}
