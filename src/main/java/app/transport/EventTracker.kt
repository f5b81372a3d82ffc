/*
 * Accepts an event name and attribute map, then discards both without any effect.
 */
package app.transport

fun trackEvent(eventName  : String, map  :Map<String, Any>) {
    // No-op.
}
