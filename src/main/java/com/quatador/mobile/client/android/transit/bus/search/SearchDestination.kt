/*
 * Each object carries a fixed route string for one of two destinations.
 */
package com.quatador.mobile.client.android.transit.bus.search

sealed class SearchDestination(val route: String) {
    object SearchResult : SearchDestination("search_result")
    object FavoriteRoutes : SearchDestination("favorite_routes")
}
