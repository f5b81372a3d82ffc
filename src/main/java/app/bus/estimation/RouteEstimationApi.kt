package app.bus.estimation

import app.model.RouteEstimation
import app.network.retrofit.TransitClientProvider
import app.network.retrofit.TransitService

/**
 * Fetches the arrival estimates of every stop of one route; null when the server gives none.
 */
class RouteEstimationApi(
    private val service: () -> TransitService = { TransitClientProvider.getTransitService() },
) {
    suspend fun fetchRouteEstimation(routeKey: Int): RouteEstimation? {
        return service().getRoute(routeKey)!!.getOrNull()?.let { RouteEstimation(routeKey, it) }
    }
}
