/*
 * Wraps a BusTrackerApi, by default the shared GeoClientHolder client, and passes route and
 * route-line requests straight through, asserting each returned Result is non-null.
 */
package bus2

import app.bus.api.BusTrackerApi
import app.data.xml.PolylineXmlHandler.PathPolyline
import app.model.Route
import app.network.retrofit.GeoClientHolder

class BusRepository(
    private val busDataService: BusTrackerApi = GeoClientHolder.client
) {

    suspend fun fetchRoute(routeId: Int, locale: String): Result<Route> =
        busDataService.getRoute(routeId, locale)!!

    suspend fun fetchRouteLine(id: Int): Result<List<PathPolyline>> =
        busDataService.getRouteLine(id)!!
}
