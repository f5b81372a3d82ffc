/*
 * Route favourite groups in the preference server's form. resultsTotal defaults to the group
 * count, and each route keeps its server id, group id and key.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

data class RemoteRouteGroup(
    val routeGroups: List<RouteGroups> = emptyList(),
    val resultsTotal: Int = routeGroups.size,
) {
    data class RouteGroups(
        val id: Int? = null,
        val name: String = "",
        val routes: List<Route> = emptyList(),
    ) {
        data class Route(
            val displayName: String = "",
            val groupId: Int? = null,
            val id: Int? = null,
            val routeKey: Int = 0,
        )
    }
}
