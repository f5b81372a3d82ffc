/*
 * Named group whose route list is private and mutated only through these methods.
 */
package app.transit.favorites

import app.model.Route

class RouteGroup2(var id: Int, val name: String) {
    private val routes = mutableListOf<Route>()

    fun addRoute(route: Route) {
        routes.add(route)
    }

    /**
     * Returns a snapshot copy.
     */
    fun getRoutes(): List<Route> = routes.toList()

    /**
     * Removes only the first equal route, if there is one.
     */
    fun removeRoute(route: Route) {
        routes.remove(route)
    }

    fun replaceRoutes(newRoutes: List<Route>) {
        routes.clear()
        routes.addAll(newRoutes)
    }
}
