/*
 * Builds and sends "api_log" analytics events around a directions API call, one for the request
 * and one for the response. Each public method passes a configuring block to
 * sendYi13nEventIfEnabled, and that block sets the APILog space id, calls disable on the event and
 * fills its extras.
 */
package app.bus.directions

import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.params.QueryParams
import app.util3.sendYi13nEventIfEnabled

class ApiLogger {
    /**
     * Both events use this value, so request and response entries land under the same space id.
     */
    private val logType = SpaceId.APILog

    fun logRequest() {
        sendYi13nEventIfEnabled("api_log") {
            configureRequestLog(this, this@ApiLogger)
        }
    }

    fun logResponse(response: String?) {
        sendYi13nEventIfEnabled("api_log") {
            configureResponseLog(this, response, this@ApiLogger)
        }
    }

    private fun configureRequestLog(event: ViewEvent, logger: ApiLogger) {
        event.setSpaceId(logger.logType)
        event.disable()
        event.extras { addRequestExtras(this) }
    }

    private fun configureResponseLog(event: ViewEvent, response: String?, logger: ApiLogger) {
        event.setSpaceId(logger.logType)
        event.disable()
        event.extras { addResponseExtras(this, response) }
    }

    private fun addRequestExtras(params: QueryParams) {
        params.putFromPathKey(EventParam.SOURCE, "api")
        params.putFromPathKey(EventParam.ACTION, "direction")
        params.putFromPathKey(EventParam.TYPE, "call")
        params.putFromPathKey(EventParam.PROVIDER, "google")
    }

    /**
     * These are the same four fields as the request except that TYPE is "response". The body goes
     * under SLK only when it is non-null, so a null response still sends the event without that
     * key.
     */
    private fun addResponseExtras(params: QueryParams, response: String?) {
        params.putFromPathKey(EventParam.SOURCE, "api")
        params.putFromPathKey(EventParam.ACTION, "direction")
        params.putFromPathKey(EventParam.TYPE, "response")
        params.putFromPathKey(EventParam.PROVIDER, "google")
        if (response != null) {
            params.putFromParamKey(ParamKey.SLK, response)
        }
    }

    companion object
}
