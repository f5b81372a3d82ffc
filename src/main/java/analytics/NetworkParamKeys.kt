/*
 * Typed keys for network event parameters; the string given to ParamKey.of is the stored name, and
 * the type argument fixes what value can be put under it.
 */
package analytics

class NetworkParamKeys {
    
    companion object {
        
        /**
         * Stored names do not always match field names: appState is stored as appstate and
         * serverIp as serverip, so renaming a field leaves the key unchanged.
         */
        val appState: EventParams.ParamKey<Boolean> = EventParams.ParamKey.of("appstate")
        val ignoreSampling: EventParams.ParamKey<Boolean> = EventParams.ParamKey.of("ignoreSampling")
        val bytesReceived: EventParams.ParamKey<Long> = EventParams.ParamKey.of("bytesReceived")
        val connectMilliseconds: EventParams.ParamKey<Long> = EventParams.ParamKey.of("connectMilliseconds")
        val dnsResolutionMilliseconds: EventParams.ParamKey<Long> = EventParams.ParamKey.of("dnsResolutionMilliseconds")
        val numberOfRetries: EventParams.ParamKey<Int> = EventParams.ParamKey.of("numberOfRetries")
        val sslTimeMilliseconds: EventParams.ParamKey<Long> = EventParams.ParamKey.of("sslTimeMilliseconds")
        val startInMillis: EventParams.ParamKey<Long> = EventParams.ParamKey.of("startInMillis")
        val uploadMilliseconds: EventParams.ParamKey<Long> = EventParams.ParamKey.of("uploadMilliseconds")
        val networkType: EventParams.ParamKey<String> = EventParams.ParamKey.of("networkType")
        val requestId: EventParams.ParamKey<String> = EventParams.ParamKey.of("requestId")
        val serverIp: EventParams.ParamKey<String> = EventParams.ParamKey.of("serverip")
        val sessionId: EventParams.ParamKey<String> = EventParams.ParamKey.of("sessionId")
        /**
         * Same name custom_params as EventParamKeys.customParams, but typed for string values
         * only.
         */
        val customParams: EventParams.ParamKey<Map<String, String>> = EventParams.ParamKey.of("custom_params")
    }
}
