/*
 * Wraps FavoriteRouteService for favorite route groups and turns its results into Result values.
 * addRouteToDefaultGroup chains createGroup and then addRouteToGroup, and stops at the first
 * failure. groups and getGroupIds read the routes from the service again on each access.
 * groupsLiveData is fetched once, when the repository is built.
 */
package bus.favorite

import androidx.lifecycle.LiveData
import app.favorites.route.FavoriteRouteService
import app.model.Route
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult

class FavoriteRouteRepository {

    private val store = FavoriteRouteService
    val groupsLiveData: LiveData<PreferenceResult<List<RouteGroup>>> = store.getGroups()

    /**
     * Despite its name, this always creates a new group called name before adding the route. If
     * createGroup fails, that failure is returned and the route is not added.
     */
    suspend fun addRouteToDefaultGroup(route: Route, name: String): Result<List<RouteGroup>> {
        val groupId = createGroup(name)
        val err = groupId.exceptionOrNull()
        return if (err == null) {
            addRouteToGroup(route, groupId.getOrThrow())
        } else {
            Result.failure(err)
        }
    }

    suspend fun addRouteToGroup(route: Route, groupId: Int): Result<List<RouteGroup>> {
        return store.addItem(route, groupId)
    }

    suspend fun createGroup(name: String): Result<Int> {
        val result = store.createGroup(name)
        return result.exceptionOrNull()?.let {
            Result.failure(it)
        } ?: run {
            // A group created with a null id counts as a failure and is returned as a
            // PreferenceException with ErrorCode.Unspecified.
            val groupId = result.getOrThrow().id
            if (groupId != null) {
                Result.success(groupId)
            } else {
                Result.failure(
                    PreferenceException(
                        "cannot create RouteGroup with name $name",
                        ErrorCode.Unspecified
                    )
                )
            }
        }
    }

    fun getGroupIds(): List<Int> {
        // Returns the routeKey of each route from groups, not ids read from RouteGroup objects.
        return groups.map { it.routeKey }
    }

    val groups: List<Route> get() = store.getAllRoutes()

    suspend fun reload(): Result<List<RouteGroup>> {
        return store.reload(true)
    }


    suspend fun removeRouteFromGroup(route: Route, groupId: Int): Result<List<RouteGroup>> {
        return store.removeItem(route, groupId)
    }
}
