/*
 * Destination that receives emitted events and string or integer properties.
 */
package analytics

interface EventStore {
    fun sendEvent(event: AnalyticsEvent)
    fun putString(key: String, property: String?)
    fun putInt(key: String, property: Int?)
    fun remove(key: String)
    fun getPriority(): Int
}
