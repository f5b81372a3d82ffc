/*
 * Builds network event parameters under NetworkParamKeys keys, with chained with* setters.
 */
package analytics

class NetworkEventBuilder private constructor() : EventParams() {
    
    fun withCustomParams(customParams: Map<String, String>?): NetworkEventBuilder {
        put(NetworkParamKeys.customParams, customParams)
        return this
    }
    
    fun withIgnoreSampling(ignoreSampling: Boolean): NetworkEventBuilder {
        put(NetworkParamKeys.ignoreSampling, ignoreSampling)
        return this
    }
    
    fun withNetworkType(networkType: String): NetworkEventBuilder {
        put(NetworkParamKeys.networkType, networkType)
        return this
    }
    
    companion object {
        
        fun create(): NetworkEventBuilder {
            return NetworkEventBuilder()
                .withNetworkType("unknown")
                .withIgnoreSampling(false)
        }
    }
}
