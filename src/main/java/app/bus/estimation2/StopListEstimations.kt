/*
 * Maps each path of a route to its list of stops.
 */
package app.bus.estimation2

import app.model.Route

fun Route.toDeferredEstimations() = pathList.map { path ->
    path.stopList
}
