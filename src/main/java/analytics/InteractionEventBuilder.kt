/*
 * Builds parameters for interaction events by putting typed values under EventParamKeys keys; each
 * with* call returns the same builder for chaining.
 */
package analytics

class InteractionEventBuilder private constructor() : EventParams() {
    
    fun withCustomParams(customParams: Map<String, Any>?): InteractionEventBuilder {
        put(EventParamKeys.customParams, customParams)
        return this
    }

    fun withSpaceId(spaceId: Long): InteractionEventBuilder {
        put(EventParamKeys.spaceId, spaceId)
        return this
    }

    fun withReasonCode(reasonCode: ReasonCode): InteractionEventBuilder {
        put(EventParamKeys.reasonCode, reasonCode)
        return this
    }

    fun withSdkName(sdkName: String?): InteractionEventBuilder {
        put(EventParamKeys.sdkName, sdkName)
        return this
    }

    fun withUserInteraction(userInteraction: Boolean): InteractionEventBuilder {
        put(EventParamKeys.userInteraction, userInteraction)
        return this
    }
    
    companion object {
        
        /**
         * Seeds userInteraction true, reason USER_ANALYTICS and space id 0 before the caller's own
         * with* calls; Analytics2.trackEvent uses this when it is given no builder.
         */
        @JvmStatic
        fun create(): InteractionEventBuilder {
            return InteractionEventBuilder()
                .withUserInteraction(true)
                .withReasonCode(ReasonCode.USER_ANALYTICS)
                .withSpaceId(0)
        }
    }
}
