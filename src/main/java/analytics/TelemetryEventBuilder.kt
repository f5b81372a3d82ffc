package analytics

import analytics.TelemetryLogger.NetworkTypes

/**
 * Values live in the inherited EventParams map. Every with* call mutates and returns this same
 * builder, so a chain builds one instance and a repeated call replaces the earlier value.
 * createDefault sets every key except sampled and customParams, so has() stays false for those two
 * until set. withState, withUrl and withName accept null and store it, which still counts as
 * present. withHeaders stores the map it is given.
 */
class TelemetryEventBuilder private constructor() : EventParams() {
    /**
     * Companion class representing the auxiliary objects
     */
    companion object EventBuilderFactory {

        /**
         * Creates a builder filled with default values
         * @return TelemetryEventBuilder the new builder
         */
        @JvmStatic
        fun createDefault() = TelemetryEventBuilder()
            .withCompleted(completed = false)  //It means that the event was not completed
            .withStartTime(startTime = 0L)     // Beginning of recording
            .withEndTime(endTime = 0L)       // End of recording
            .withBytes(bytes = 0L)         // bytes of the event
            .withRetries(retries = 0)        // Retries of the event
            .withSslTime(sslTime = 0L)        // SSL time of the event
            .withDnsTime(dnsTime = 0L)        // DNS time of the event
            .withConnectTime(connectTime = 0L)   // Connection time of the event
            .withNetworkType(networkType = NetworkTypes.unknown)            // Network type of the event
            .withState(appState = "unknown")            // Application state of the event
            .withUrl(url = "unknown")            // Server address
            .withName(name = "unknown")           // Event name
    }

    /**
     * Set the startTime value
     * @param startTime long value for startTime value
     * @return TelemetryEventBuilder this builder
     */
    fun withStartTime(startTime: Long) = apply { put(NetworkParams.startTime, startTime) }

    /**
     * Set the endTime value
     * @param endTime long value for endTime value
     * @return TelemetryEventBuilder this builder
     */
    fun withEndTime(endTime: Long) = apply { put(NetworkParams.endTime, endTime) }



    /**
     * method to set the custom parameters
     * @param customParams map of custom params
     * @return TelemetryEventBuilder this builder
     */
    fun withHeaders(customParams: Map<String, String>?) = apply { put(NetworkParams.customParams, customParams) }

    /** method for set the length of bytes
     * @param bytes long value for bytes value
     * @return TelemetryEventBuilder this builder
     */
    fun withBytes(bytes: Long) = apply { put(NetworkParams.bytes, bytes) }

    /**
     * method to set whether the event was completed
     * @param completed boolean if the event was completed
     * @return TelemetryEventBuilder this builder
     */
    fun withCompleted(completed: Boolean) = apply { put(NetworkParams.completed, completed) }

    /**
     * method for representing the sampling event
     * @param sampled boolean if the event is sampled
     * @return TelemetryEventBuilder this builder
     */
    fun withSampled(sampled: Boolean) = apply { put(NetworkParams.sampled, sampled) }

    /**
     * method to set type of network
     * @param networkType type of network
     * @return TelemetryEventBuilder this builder
     */
    fun withNetworkType(networkType: String) = apply { put(NetworkParams.networkType, networkType) }

    /**
     * method to set the number of retries
     * @param retries Number of retries on the connection
     * @return TelemetryEventBuilder this builder
     */
    fun withRetries(retries: Int) = apply { put(NetworkParams.retries, retries) }

    /**
     * method for event status
     * @param appState application state
     * @return TelemetryEventBuilder this builder
     */
    fun withState(appState: String?) = apply { put(NetworkParams.appState, appState) }

    /**
     * method for server address
     * @param url The server address
     * @return TelemetryEventBuilder this builder
     */
    fun withUrl(url: String?) = apply { put(NetworkParams.url, url) }

    /**
     * method that set on event name
     * @param name name of the event
     * @return TelemetryEventBuilder this builder
     */
    fun withName(name: String?) = apply { put(NetworkParams.name, name) }

    /**
     * method set on ssl time
     * @param sslTime SSL time of the event
     * @return TelemetryEventBuilder this builder
     */
    fun withSslTime(sslTime: Long) = apply { put(NetworkParams.sslTime, sslTime) }

    /**
     * method on for DNS search time
     * @param dnsTime Time for the DNS
     * @return TelemetryEventBuilder this builder
     */
    fun withDnsTime(dnsTime: Long) = apply { put(NetworkParams.dnsTime, dnsTime) }

    /**
     * method for time connection
     * @param connectTime time of connection
     * @return TelemetryEventBuilder this builder
     */
    fun withConnectTime(connectTime: Long) = apply { put(NetworkParams.connectTime, connectTime) }

}
