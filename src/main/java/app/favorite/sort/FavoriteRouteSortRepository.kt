/*
 * Turns the favorite-route service's group preference into a LiveData list of RouteGroup and
 * passes reorder requests back to the service. Each emission is converted again and published as
 * new group objects with new route lists, while the route elements themselves stay shared. A
 * conversion that yields null is dropped, and the previous list stays in place.
 */
package app.favorite.sort

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.favorites.route.FavoriteRouteService
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup

class FavoriteRouteSortRepository {

    private val service: FavoriteRouteService = FavoriteRouteService

    val routeGroups: LiveData<List<RouteGroup>>

    /**
     * Mirrors the current favorite routes from the service, organized into groups.
     */
    init{
        val liveData = MediatorLiveData<List<RouteGroup>>()

        val originalRoutes = service.getGroups()
        // MediatorLiveData observes the source only while routeGroups has an active observer, so
        // conversion happens only while something is watching.
        liveData.addSource(originalRoutes, RepositoryObserver { result ->
            val convertedRoutes = result.toRouteGroup()
            // A null conversion publishes nothing, so before the first non-null result observers
            // receive no value at all.
            if (convertedRoutes != null) {
                liveData.value = copyGroups(convertedRoutes)
            }
        })
        routeGroups = liveData
    }

    /**
     * Creates a copy of every RouteGroup object, each with its own copy of the route list.
     */
    private fun copyGroups(groups: List<RouteGroup>): List<RouteGroup> {
        val newGroups: MutableList<RouteGroup> = ArrayList(groups.size)
        for (group in groups) {
            val newGroup = group.copy(routes = group.routes.toList())
            newGroups.add(newGroup)
        }
        return newGroups
    }

    /**
     * This suspends and returns whatever reorderGroupItem returns; the view model passes it on as
     * a Result of the groups.
     */
    suspend fun updateGroup(ordering: IntArray, groupId: Int) = service.reorderGroupItem(ordering, groupId)

    private class RepositoryObserver (
        private val function: (PreferenceResult<List<RouteGroup>>) -> Unit
    ) : Observer<PreferenceResult<List<RouteGroup>>> {
        override fun onChanged(result: PreferenceResult<List<RouteGroup>>) {
            function(result)
        }
    }
}
