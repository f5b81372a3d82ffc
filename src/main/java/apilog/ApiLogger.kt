/*
 * Builds and sends two "api_log" analytics events for a nearby-stop search, one when the API is
 * called and one for its response, which also carries slk. Each public method hands
 * yi13nSendApiLog a block whose receiver is passed in as the ViewEvent. That event is disabled,
 * given the shared APILog space id, then has its extras filled.
 */
package apilog

import android.content.Context
import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.params.QueryParams
import app.util3.yi13nSendApiLog

class ApiLogger(context: Context) {

    /**
     * Every event this class builds gets this one space id.
     */
    private val spaceId: SpaceId = SpaceId.APILog

    fun logRequest()  {
        yi13nSendApiLog(
            "api_log"
        ) {
                // The lambda receiver is the event that yi13nSendApiLog supplies.
                addRequestLog(this@ApiLogger, this)
        }
    }

    fun logResponse(slk: String) {
        yi13nSendApiLog(
            "api_log"
        ) {
            addResponseLog(this@ApiLogger,  slk, this)
        }
    }

    private fun addRequestLog(apiLogger: ApiLogger, analyticsEvent: ViewEvent) {
        analyticsEvent.disable()
        analyticsEvent.setSpaceId(apiLogger.spaceId)
        analyticsEvent.extras { addRequestExtras(this) }
    }

    /**
     * The call and response extras share source, action and provider. They differ only in type
     * ("call" vs "response") and the slk entry.
     */
    private fun addRequestExtras(params: QueryParams) {
        params.putFromPathKey(EventParam.SOURCE, "api")
        params.putFromPathKey(EventParam.ACTION, "search_nearby_stop")
        params.putFromPathKey(EventParam.TYPE, "call")
        params.putFromPathKey(EventParam.PROVIDER, "weltevio")
    }

    private fun addResponseLog(apiLogger: ApiLogger, slk: String, analyticsEvent: ViewEvent) {
        analyticsEvent.disable()
        analyticsEvent.setSpaceId(apiLogger.spaceId)
        analyticsEvent.extras { addResponseExtras(slk, this) }
    }

    private fun addResponseExtras(slk: String, params: QueryParams) {
        params.putFromPathKey(EventParam.SOURCE, "api")
        params.putFromPathKey(EventParam.ACTION, "search_nearby_stop")
        params.putFromPathKey(EventParam.TYPE, "response")
        params.putFromPathKey(EventParam.PROVIDER, "weltevio")
        // The slk value is stored unchanged, and an empty string is passed through as it is.
        params.putFromParamKey(ParamKey.SLK, slk)
    }
}
