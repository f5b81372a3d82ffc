/*
 * Collects parameters and an enabled flag for one named event and passes them to AnalyticsSender
 * when send is called. addParams can be called several times before send, and each call merges its
 * map into the event's parameters.
 */
package analytics.event

import oathanalytics.AnalyticsSender
import app.params.QueryParams

class TrackingEvent(private val name: String) {

    /**
     * Stays null until a merge finds parameters, so an event with no added parameters is sent with
     * null rather than an empty map.
     */
    private var params: MutableMap<String, String>? = null
    /**
     * Defaults to false, so send passes false unless setEnabled(true) was called before it.
     */
    private var enabled: Boolean = false

    fun addParams(newParams: Map<String, String>) {
        val queryParams = QueryParams().apply {
            addParameters(newParams)
        }
        mergeParams(queryParams)
    }


    private fun mergeParams(queryParams: QueryParams) {
        val source = queryParams.getParameters() ?: return
        if (params == null) {
            params = mutableMapOf()
        }
        // putAll overwrites existing entries, so a later key with the same name replaces the
        // earlier value.
        params?.putAll(source)
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun send() {
        val name: String = this@TrackingEvent.name
        val params: Map<String, String>? = this@TrackingEvent.params
        val enabled: Boolean = this@TrackingEvent.enabled
        val analyticsSender: AnalyticsSender = AnalyticsSender
        analyticsSender.sendEvent(name, params, enabled)
    }
}
