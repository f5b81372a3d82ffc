/*
 * Typed keys for interaction event parameters; InteractionEventBuilder puts its values under
 * customParams, spaceId, reasonCode, sdkName and userInteraction.
 */
package analytics

class EventParamKeys {
    
    companion object {
        
        val userInteraction: EventParams.ParamKey<Boolean> = EventParams.ParamKey.of("userInteraction")
        val reasonCode: EventParams.ParamKey<ReasonCode> = EventParams.ParamKey.of("reasonCode")
        val spaceId: EventParams.ParamKey<Long> = EventParams.ParamKey.of("spaceId")
        val sdkName: EventParams.ParamKey<String> = EventParams.ParamKey.of("sdkName")
        val linkedViews: EventParams.ParamKey<List<Map<String, String>>> = EventParams.ParamKey.of("linkedViews")
        /**
         * Shares the name custom_params with NetworkParamKeys.customParams, but here values may be
         * of any type.
         */
        val customParams: EventParams.ParamKey<Map<String, Any>> = EventParams.ParamKey.of("custom_params")
        private val logDirectHostName: EventParams.ParamKey<String> = EventParams.ParamKey.of("log_direct_host_name")
        /**
         * Stored names mix styles, such as timedEventID and ya_isIntentionalUserAction, so use the
         * strings exactly as written.
         */
        val timedEventId: EventParams.ParamKey<String> = EventParams.ParamKey.of("timedEventID")
        val intentionalUserAction: EventParams.ParamKey<Boolean> = EventParams.ParamKey.of("ya_isIntentionalUserAction")
    }
}
