/*
 * Sends one "api_log" event for each fused location call or response. Each event carries the
 * action, whether it is a call or a response, the caller's name and the provider.
 */
package com.quatador.mobile.client.android.abu.bus.core.location

import android.content.Context
import android.location.Location
import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.SpaceId
import app.util3.sendYi13nEventIfEnabled

/**
 * API-log events of the fused location calls, tagged with the caller's name.
 */
class LocationLogger(private val callerName: String, context: Context) {

    fun logStart() = log("fused_requestupdates", "call", null)

    fun logUpdate(result: Void?) = log("fused_requestupdates", "response", null)

    fun logRequest() = log("fused_getlastlocation", "call", null)

    fun logResult(location: Location?) =
        log("fused_getlastlocation", "response", if (location == null) "null" else "ok")

    private fun log(action: String, type: String, result: String?) {
        sendYi13nEventIfEnabled("api_log") {
            disable()
            setSpaceId(SpaceId.APILog)
            extras {
                put(EventParam.SOURCE, "sdk_api")
                put(EventParam.ACTION, action)
                put(EventParam.TYPE, type)
                put(ParamKey.SEC, callerName)
                // SLK is null for every event except the last-location response, where it is "ok"
                // or "null" depending on whether a fix came back.
                put(ParamKey.SLK, result)
                put(EventParam.PROVIDER, "google")
            }
        }
    }
}
