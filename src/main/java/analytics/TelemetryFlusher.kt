package analytics

/**
 * Manually flushes the shared telemetry instance
 */
internal object TelemetryFlusher {
    /**
     * Calls flush on the holder's shared instance directly on the calling thread.
     */
    @JvmStatic
    fun flush2() { Yi13nHolder.getInstance().flush() }
}
