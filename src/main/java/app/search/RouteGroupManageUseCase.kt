/*
 * Gives search screens one entry point for changes to favorite route groups. Each call is
 * forwarded unchanged to FavoriteRouteRepository, and its Result is returned as is.
 */
package app.search

import app.model.Route
import bus.favorite.FavoriteRouteRepository
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup

/**
 * Each instance built without an argument creates its own FavoriteRouteRepository.
 */
class RouteGroupManageUseCase(
    private val repository: FavoriteRouteRepository = FavoriteRouteRepository(),
) {
    /**
     * groupName is passed through untouched, and the repository decides what the default group is.
     */
    suspend fun addRouteToDefaultGroup(route: Route, groupName: String): Result<List<RouteGroup>> {
        return repository.addRouteToDefaultGroup(route, groupName)
    }

    suspend fun addRouteToGroup(route: Route, groupId: Int): Result<List<RouteGroup>> {
        return repository.addRouteToGroup(route, groupId)
    }

    suspend fun createGroup(groupName: String): Result<Int> {
        return repository.createGroup(groupName)
    }

    suspend fun reload(): Result<List<RouteGroup>> {
        return repository.reload()
    }

    suspend fun removeRouteFromGroup(route: Route, groupId: Int): Result<List<RouteGroup>> {
        return repository.removeRouteFromGroup(route, groupId)
    }
}
