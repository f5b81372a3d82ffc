/*
 * Forwards a route key and sync flag to RouteRepository.fetchRoute and returns its Result
 * unchanged.
 */
package app.bus.route

import app.model.Route
import bus.route.repository.RouteRepository

class GetRouteUseCase(
    private val repository: RouteRepository = RouteRepository(),
) {
    suspend operator fun invoke(routeKey: Int, sync: Boolean): Result<Route> {
        return repository.fetchRoute(routeKey, sync)
    }
}
