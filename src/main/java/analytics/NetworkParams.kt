/*
 * Typed keys for reading the values of a network request event; each key pairs a string name with
 * the type stored under it, so a lookup returns that type.
 */
package analytics

/**
 * Keys of a telemetry (network request) event.
 */
object NetworkParams {
    val startTime: EventParams.ParamKey<Long> = EventParams.ParamKey.of("startTime")
    val endTime: EventParams.ParamKey<Long> = EventParams.ParamKey.of("endTime")
    val completed: EventParams.ParamKey<Boolean> = EventParams.ParamKey.of("completed")
    val bytes: EventParams.ParamKey<Long> = EventParams.ParamKey.of("bytes")
    val retries: EventParams.ParamKey<Int> = EventParams.ParamKey.of("retries")
    val sslTime: EventParams.ParamKey<Long> = EventParams.ParamKey.of("sslTime")
    val dnsTime: EventParams.ParamKey<Long> = EventParams.ParamKey.of("dnsTime")
    val connectTime: EventParams.ParamKey<Long> = EventParams.ParamKey.of("connectTime")
    val networkType: EventParams.ParamKey<String> = EventParams.ParamKey.of("networkType")
    val appState: EventParams.ParamKey<String> = EventParams.ParamKey.of("appState")
    val url: EventParams.ParamKey<String> = EventParams.ParamKey.of("url")
    val name: EventParams.ParamKey<String> = EventParams.ParamKey.of("name")
    /**
     * Its string name is custom_params, in snake case unlike the property name and the other keys.
     */
    val customParams: EventParams.ParamKey<Map<String, String>> = EventParams.ParamKey.of("custom_params")
    /**
     * TrackingManager.logTelemetryRequest reads this as the sampling flag, treating a missing
     * value as false.
     */
    val sampled: EventParams.ParamKey<Boolean> = EventParams.ParamKey.of("sampled")
}
