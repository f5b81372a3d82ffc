/*
 * Walks a route's stop estimations and sends one app info event per stop matching a fixed
 * not-departed state.
 */
package app.estimation

import app.util3.sendAppInfoEvent
import network.HttpRequestBuilder
import app.model.RouteEstimation
import network.HttpClientHolder

object EstimationNotifier {

    // region Public Functions
    /**
     * 處理未發車狀況
     */
    fun notifyUnboarded(estimation: RouteEstimation) {
        val set = estimation.estimations
        for (i in 0 until set.size()) {
            set.keyAt(i)
            val stop = set.valueAt(i)
            // Both the -99 seconds value and that exact message must match; several matching stops
            // send several events.
            if (stop.seconds == -99 && stop.message == "未發車") {
                val body = HttpClientHolder.buildAppInfoEvent(HttpRequestBuilder(), estimation.routeKey, stop)
                sendAppInfoEvent(body)
            }
        }
    }
    // endregion
}
