/*
 * Contract for an event destination: recordEvent takes one fully resolved event with its time,
 * parameters, views, reason code and trigger, and the other methods set or remove named
 * attributes.
 */
package analytics

interface AnalyticsSink {
    
    fun recordEvent(
        eventName: String,
        eventType: EventType2,
        eventTime: Long,
        useEventTime: Boolean,
        parameters: Map<String, Any>,
        views: List<Map<String, String>>,
        reasonCode: ReasonCode,
        sdkName: String,
        triggerType: EventTrigger
    )
    
    fun removeAttribute(attributeName: String)
    
    fun setStringAttribute(key: String, value: String)
    
    fun setIntAttribute(key: String, value: Int?)
}
