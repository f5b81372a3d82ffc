/*
 * Keeps route favorites in groups and serves them to the shared FavoriteService base through one
 * of two backends picked by createDelegate. LocalRouteDelegate edits a database store and rebuilds
 * every group from it after each change. RemoteRouteDelegate calls a preference API and patches an
 * in-memory copy of the groups. When that copy does not match what the call returned, it reloads
 * everything from the server. getAllRoutes reads whatever the base class currently exposes, and
 * the two helper functions give both backends the same not-found errors.
 */
package app.favorites.route

import app.bus.api.BusPreferenceClient
import app.bus.api.RouteGroupApi
import app.model.Route
import app.transit.favorites.RouteGroup2
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toRouteGroups
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import context.ApplicationContextRegistry
import android.content.Context
import favorites.AppDatabaseProvider
import favorites.FavoriteService
import favorites.FavoriteService.FavoriteBackend

object FavoriteRouteService : FavoriteService<RouteGroup, Route>() {
    init {
        setUseRawResult(false)
    }

    /**
     * false selects the store-backed delegate, which is the value the init block passes to
     * setUseRawResult.
     */
    override fun createDelegate(useRaw: Boolean): FavoriteBackend<RouteGroup, Route> {
        return when(useRaw){
            true -> RemoteRouteDelegate()
            false -> LocalRouteDelegate()
        }
    }

    /**
     * Returns routes only while the status is Loaded, and an empty list while loading, after a
     * failure or when data is null. Groups [A:[r1], B:[r2,r1]] give [r1,r2,r1], keeping group
     * order and any duplicates across groups.
     */
    fun getAllRoutes(): List<Route> {
        // Extract all routes from all loaded groups
        return if (getGroups().value?.status == PreferenceStatus.Loaded) {
            getGroups().value?.data?.map { it.routes }?.flatten() ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * These build the exceptions but do not throw them, so callers write throw themselves.
     */
    fun groupNotFound(id:Int): PreferenceException = PreferenceException("RouteGroup with Id $id not found", ErrorCode.RouteGroupNotFound)
    fun routeNotFound(id: Int): PreferenceException = PreferenceException("Route with routeKey: $id not found", ErrorCode.RouteNotFound)

    /**
     * Every change goes to the store first and then returns loadGroups, so callers always get a
     * list rebuilt from the store.
     */
    class LocalRouteDelegate: FavoriteBackend<RouteGroup, Route>() {
        private val serviceLabel = "local route"
        override suspend fun reload(): List<RouteGroup> {
            return loadGroups()
        }

        override val serviceName: String
            get() = serviceLabel

        // Both are resolved when the delegate is constructed, so the registry must already hold an
        // application context by then.
        private val context: Context = ApplicationContextRegistry.applicationContext
        private val store = AppDatabaseProvider.getDatabase(context)
        private fun findGroup(id: Int): RouteGroup2?{
            return store.routeGroups.find { it.id == id }
        }
        // Refreshes and then saves the store before converting each stored group into a RouteGroup
        // with its routes, id and name.
        private fun loadGroups(): List<RouteGroup>{

            store.refresh()
            store.save()
            return store.routeGroups.map {
                RouteGroup(it.getRoutes(), it.id, it.name)
            }
        }

        override suspend fun addItem(item: Route, id: Int): List<RouteGroup> {
            // The lookup only checks that the group exists. The store adds the route by id.
            findGroup(id) ?: throw groupNotFound(id)

            store.addRouteToGroup(item, id)
            return loadGroups()

        }

        override suspend fun removeItem(item: Route, id: Int): List<RouteGroup> {
            var found = false
            val group = findGroup(id) ?: throw groupNotFound(id)
            // Every route with a matching routeKey is removed, not only the first. If none match,
            // routeNotFound is thrown.
            val selectedItem = group.getRoutes().filter { it.routeKey == item.routeKey }
            if (selectedItem.isNotEmpty()) {
                found = true
                for (removingItem in selectedItem) {
                    group.removeRoute(removingItem)
                }
            }
            if (found) {
                return loadGroups()
            } else {
                throw routeNotFound(item.routeKey)
            }
        }

        override suspend fun reorderGroupItem(order: IntArray, id: Int): List<RouteGroup> {
            val group = (findGroup(id) ?: throw PreferenceException("cannot find group for id $id", ErrorCode.RouteGroupNotFound))
            // order holds source indices. Routes [a,b,c] with order [2,0,1] become [c,a,b]. An
            // index outside the list throws IndexOutOfBoundsException.
            group.replaceRoutes(order.map { group.getRoutes()[it] })
            return loadGroups()
        }

        override suspend fun createGroup(name: String): Pair<List<RouteGroup>, RouteGroup> {
            // The returned group takes its id and name from the store and starts with no routes.
            val group = store.findGroupByName(name)
            return loadGroups() to RouteGroup(emptyList(), group.id, group.name)
        }


    }

    /**
     * groups is only filled by reload. Until reload runs, addItem and removeItem take their reload
     * path, and reorderGroupItem throws.
     */
    class RemoteRouteDelegate(private val client: RouteGroupApi = BusPreferenceClient) : FavoriteBackend<RouteGroup, Route>() {
        private val serviceLabel = "remote route"
        private var groups = mutableListOf<RouteGroup>()
        private fun indexOfGroup(list: List<RouteGroup>, id: Int): Int = list.indexOfFirst { it.id == id }
        private suspend fun reloadDueToDataNotSync() {
            groups = reload().toMutableList()
        }
        override suspend fun reload(): List<RouteGroup> {
            val updatedGroups = client.getRouteGroups().toRouteGroups(ApplicationContextRegistry.applicationContext)
            groups = updatedGroups.toMutableList()
            return updatedGroups
        }

        override val serviceName: String
            get() = serviceLabel

        override suspend fun addItem(item: Route, id: Int): List<RouteGroup> {

            // The server call comes first. The cache is patched only if the group is cached and
            // the server returned an id.
            val newRoute = client.createRoute(RemoteRouteGroup.RouteGroups.Route(
                displayName = item.routeName, routeKey = item.routeKey
            ), id)
            val groupIndex = indexOfGroup(groups, id)
            if (groupIndex != -1 && newRoute?.id != null) {
                val groupToUpdate = groups[groupIndex]
                // Saving the server id as remoteRoutePrefId lets later delete and replace calls
                // refer to this route.
                val newRoutes = groupToUpdate.routes.toMutableList().apply { add(item.copy(remoteRoutePrefId = newRoute.id!!)) }
                groups[groupIndex] = groupToUpdate.copy(routes = newRoutes)
            } else {
                reloadDueToDataNotSync()
            }

            return groups
        }


        override suspend fun removeItem(item: Route, id: Int): List<RouteGroup> {
            // The delete uses remoteRoutePrefId, but the cache is matched by routeKey and only its
            // first match is removed.
            client.deleteRoute(id, item.remoteRoutePrefId)
            val groupIndex = indexOfGroup(groups, id)
            if (groupIndex != -1) {
                val groupToUpdate = groups[groupIndex]
                val stopIndex = groupToUpdate.routes.indexOfFirst { it.routeKey == item.routeKey }
                if (stopIndex != -1) {
                    val newRoutes = groupToUpdate.routes.toMutableList().apply { removeAt(stopIndex) }
                    groups[groupIndex] = groupToUpdate.copy(routes = newRoutes.toList())
                } else {
                    reloadDueToDataNotSync()
                }
            } else {
                reloadDueToDataNotSync()
            }
            return groups
        }



        override suspend fun reorderGroupItem(order: IntArray, id: Int): List<RouteGroup> {
            val groupIndex = indexOfGroup(groups, id)
            if (groupIndex == -1) {
                throw PreferenceException("cannot found group for id $id", ErrorCode.RouteGroupNotFound)
            }
            val groupToReorder = groups[groupIndex]
            val groupName = groupToReorder.name ?: ""
            // Builds the whole replacement list, and each entry keeps its remoteRoutePrefId and
            // the group id. Order [1,0] sends the second route first.
            val updatedPrefIds = order.map { srcIndex ->
                val route = groupToReorder.routes[srcIndex]
                RemoteRouteGroup.RouteGroups.Route(
                    displayName = route.routeName,
                    groupId = groupToReorder.id,
                    id = route.remoteRoutePrefId,
                    routeKey = route.routeKey
                )
            }
            val remoteRouteGroup = RemoteRouteGroup.RouteGroups(
                groupToReorder.id, groupName, updatedPrefIds
            )
            client.replaceRoutes(remoteRouteGroup, id)
            // The cache changes only after replaceRoutes returns, so an exception from the client
            // leaves it as it was.
            groups[groupIndex] = groups[groupIndex].copy(routes = order.map { groups[groupIndex].routes[it] })
            return groups
        }

        override suspend fun createGroup(name: String): Pair<List<RouteGroup>, RouteGroup> {
            val group = client.createRouteGroup(GroupItem(name, null))
            // id and name are null when the client returns no group. The new group is still added
            // to the cache with no routes.
            val newGroup = RouteGroup(emptyList(), group?.id, group?.name)
            groups.add(newGroup)
            return groups to newGroup
        }


    }

}
