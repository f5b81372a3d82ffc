/*
 * Builds a TrackingEvent with the given name, lets the block configure it, then sends it at once.
 */
@file:JvmName("EventTracker")

package analytics.event

fun track(
    eventName: String,
    block: TrackingEvent.() -> Unit
) {
    TrackingEvent(eventName)
        .apply(block)
        .send()
}
