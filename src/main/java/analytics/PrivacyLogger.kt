/*
 * Forwards privacy-module events to Analytics2. Ordinary events are sent as standard,
 * uncategorized events with their parameters as custom params, and error events are sent as
 * network events with their parameters as headers. On both paths a null or empty event name is
 * only written to the error log, and nothing is tracked.
 */
package analytics

import android.util.Log
import privacy.PrivacyLogger.EventListener

class PrivacyLogger : EventListener {
    override fun onEvent(eventName: String?, params: MutableMap<String, String?>) {
        if (eventName == null || eventName.length == 0) {
            Log.e(
                "OA.PrivacyLogger",
                "Error: Null or empty event name cannot be logged by OathAnalytics.PrivacyLogger: $eventName"
            )
        } else {
            // LinkedHashMap keeps the incoming order. Entries with null keys are dropped and null
            // values become empty strings, so {a: null, b: "x"} becomes {a: "", b: "x"}.
            val eventParams: MutableMap<String, Any> = LinkedHashMap()
            if (params != null) {
                for (entry in params.entries) {
                    if (entry.key != null) {
                        eventParams[entry.key!!] = entry.value ?: ""
                    }
                }
            }
            Analytics2.trackEvent(
                eventName,
                EventType2.STANDARD,
                EventTrigger.UNCATEGORIZED,
                InteractionEventBuilder.create()
                    .withCustomParams(eventParams)
                    .withSdkName("oathanalytics_android")
            )
        }
    }

    override fun onErrorEvent(eventName: String?, params: MutableMap<String, String?>) {
        if (eventName == null || eventName.length == 0) {
            Log.e(
                "OA.PrivacyLogger",
                "Error: Null or empty telemetry event name cannot be logged by OathAnalytics.PrivacyLogger: $eventName"
            )
        } else {
            // This is the same copy as in onEvent, typed as String values for the header builder.
            val telemetryParams: MutableMap<String, String> = LinkedHashMap()
            if (params != null) {
                for (entry in params.entries) {
                    if (entry.key != null) {
                        telemetryParams[entry.key!!] = entry.value ?: ""
                    }
                }
            }
            // The URL and both numbers are the same for every error event; only the name and the
            // headers vary.
            Analytics2.trackNetworkEvent(
                eventName,
                "http://yahoo.com",
                100,
                200,
                TelemetryEventBuilder.createDefault().withHeaders(telemetryParams)
            )
        }
    }
}
