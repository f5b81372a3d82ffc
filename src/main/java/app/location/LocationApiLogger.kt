/*
 * Sends one "api_log" event per fused location request outcome, tagged with the caller's name and
 * the exception message, which is null on success.
 */
package app.location

import android.content.Context
import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.util3.sendYi13nEventIfEnabled

class LocationApiLogger(
    private val name: String,
    context: Context
) {
    companion object
    private val logType = SpaceId.APILog

    /**
     * sendApiLog fills in the event passed as the lambda's receiver.
     */
    fun logException(e: Exception?) {
        sendYi13nEventIfEnabled("api_log") {
            sendApiLog(e, this)
        }
    }

    private fun sendApiLog(e: Exception?, it: ViewEvent) {
        it.disable()
        it.setSpaceId(logType)
        it.extras {
            put(EventParam.SOURCE, "sdk_api")
            put(EventParam.ACTION, "fused_getlastlocation")
            put(EventParam.TYPE, "response")
            put(ParamKey.SEC, name)
            // messageOf gives null for a successful request.
            put(ParamKey.SLK, messageOf(e))
            put(EventParam.PROVIDER, "google")
        }
    }

}
