/*
 * Collects events, attributes and messages for a span, and decides sampling from config and
 * autoSample.
 */
package telemetry2

import wd.ConfigResult
import wd.EventData

public interface SpanSink {
    public fun addEvent(event: EventData)
    public fun addAttribute(attr: SpanAttributeData)
    public fun logMessage(msg: String)

    public fun isSampled(config: ConfigResult, autoSample: Long): Boolean
}
