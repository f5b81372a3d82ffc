/*
 * Declares suspending route group operations: listing groups, creating, replacing or deleting
 * routes in a group, and creating a group.
 */
package app.bus.api

import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup.RouteGroups
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup.RouteGroups.Route

interface RouteGroupApi {
    /**
     * A null result from these calls means no data came back.
     */
    suspend fun getRouteGroups(): RemoteRouteGroup?
    suspend fun createRoute(route: Route, groupId: Int): Route?
    suspend fun replaceRoutes(routeGroups: RouteGroups, groupId: Int): RouteGroups?
    suspend fun deleteRoute(groupId: Int, routeId: Int)
    /**
     * Creates a new route group from a GroupItem and returns the created item, or null.
     */
    suspend fun createRouteGroup(item: GroupItem): GroupItem?
}
