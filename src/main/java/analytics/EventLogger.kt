/*
 * Formats analytics events or plain messages into one line and writes it to the debug log under
 * the "YSNLogger" tag. It also keeps the line in logBuffer, which each call clears first so that
 * only the latest line remains.
 */
package analytics

import app.logging.AppLogger
import java.util.ArrayList
import java.util.Collections

object EventLogger {
    private val logBuffer: MutableList<String> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    @Synchronized
    fun logEvent(event: AnalyticsEvent) {
        val formattedLog = "Type: ${event.type}, Name: ${event.eventName}, pp: ${event.params?.toString() ?: ""}, usergenf:${event.userGenerated}, SdkName: ${event.clientAppId}"
        logBuffer.clear()
        logBuffer.add(formattedLog)
        AppLogger.debug("YSNLogger", formattedLog)
    }

    @JvmStatic
    fun logMessage(info: String) {
        logBuffer.clear()
        logBuffer.add(info)
        AppLogger.debug("YSNLogger", info)
    }
}
