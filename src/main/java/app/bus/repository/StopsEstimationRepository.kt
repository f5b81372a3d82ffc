package app.bus.repository

import androidx.lifecycle.LiveData
import app.bus.BusDatabase
import app.bus.api.BusTrackerApi
import app.data.xml.PolylineXmlHandler
import app.favorites.route.FavoriteRouteService
import app.favorites.stop.FavoriteStopService
import app.model.Route
import app.network.retrofit.GeoClientHolder
import bus.favorites.FavoriteBusDelegateFactory
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import context.ApplicationContextRegistry

/**
 * Repository for bus stops/estimation data aggregation.
 */
class StopsEstimationRepository(
    private val busDataService: BusTrackerApi = GeoClientHolder.client
) {

    /**
     * Reactive data source for favorite route groups.
     */
    val routeGroups: LiveData<PreferenceResult<List<RouteGroup>>> = FavoriteRouteService.getGroups()

    /**
     * Add the route with the given route key to a group.
     * Fails with [ErrorCode.RouteNotFound] if no such route exists.
     */
    suspend fun addRouteToGroup(routeKey: Int, groupName: String): Result<List<RouteGroup>> {
        val context = ApplicationContextRegistry.getApplicationContext()
        // The database is closed by use even when no route is found. A null route returns
        // RouteNotFound without touching groups.
        val route = BusDatabase.openBusDatabase(context).use { database ->
            BusDatabase.getRouteDetail(database, routeKey)
        } ?: return Result.failure(
            PreferenceException(
                "route with routeKey: $routeKey not found",
                ErrorCode.RouteNotFound
            )
        )

        return addRouteToGroup(route, groupName)
    }

    /**
     * Add a route to the first favorite group, creating a group with the given name if there is none.
     */
    private suspend fun addRouteToGroup(route: Route, groupName: String): Result<List<RouteGroup>> {
        // try to get first group in favorite service as default destination for favorite routes
        val groupIdResult: Result<Int> = FavoriteRouteService.getGroups().value?.data?.firstOrNull()?.id
            ?.let { Result.success(it) }
            ?: run {
                // Create a group if none exists
                val error = PreferenceException(
                    "cannot create new RouteGroup with name $groupName",
                    ErrorCode.Unspecified
                )

                // Reached only when the current group value has no first group id. A created group
                // with a null id is reported as a failure.
                FavoriteRouteService.createGroup(groupName).fold(
                    onSuccess = { group ->
                        group.id?.let { Result.success(it) }
                            ?: Result.failure(error)
                    },
                    onFailure = { result -> Result.failure(result) }
                )
            }

        // Any lookup or creation failure is returned without adding the route.
        val groupId = groupIdResult.getOrElse { return Result.failure(it) }

        // Add route to group once group is created
        return FavoriteRouteService.addItem(route, groupId)
    }

    suspend fun fetchRoute(routeKey: Int, lang: Boolean): Route {
        // Failures are thrown here rather than wrapped in a Result.
        return busDataService.getRoute(routeKey, if (lang) "zh" else "en")!!.getOrThrow()
    }

    suspend fun fetchRouteLine(routeKey: Int): List<PolylineXmlHandler.PathPolyline> {
        return busDataService.getRouteLine(routeKey)!!.getOrThrow()
    }

    /**
     * Reload favorite route groups.
     */
    suspend fun reload(): Result<List<RouteGroup>> {
        return FavoriteRouteService.reload(true)
    }

    /**
     * Reload all favorites and return the first failure, if any.
     */
    suspend fun reloadAllFavorites(): Result<Unit> {
        // All three loads always run in sequence, even when an earlier one fails.
        val stopError = FavoriteStopService.reload(true).exceptionOrNull()
        val busError = FavoriteBusDelegateFactory.reload(true).exceptionOrNull()
        val routeError = FavoriteRouteService.reload(true).exceptionOrNull()

        // If several loads fail, only one error is reported: stops first, then buses, then routes.
        return (stopError ?: busError ?: routeError)?.let { Result.failure(it) } ?: Result.success(Unit)
    }

    suspend fun removeRouteFromGroup(route: Route, groupId: Int): Result<List<RouteGroup>> {
        return FavoriteRouteService.removeItem(route, groupId)
    }
}
