/*
 * Loads a route, preferring the local database and falling back to the remote service, and returns
 * it as a `Result`. `fetchRoute` runs on the IO dispatcher. It reads the route by key, fills each
 * path's stop list, and closes the database when done. If reading stops raises an SQL error, the
 * local route is discarded. Any other exception becomes a failure. `fetchRouteLine` always asks
 * the remote service.
 */
package bus.route.repository

import android.content.Context
import android.database.SQLException
import app.bus.BusDatabase
import app.bus.api.BusTrackerApi
import app.collections.toItemList
import app.data.xml.PolylineXmlHandler
import app.coroutines.AppDispatchers
import app.model.Route
import app.network.retrofit.GeoClientHolder
import context.ApplicationContextRegistry
import kotlinx.coroutines.withContext

class RouteRepository(
    private val busDataService: BusTrackerApi = GeoClientHolder.client,
    private val applicationContext: Context = ApplicationContextRegistry.getApplicationContext(),
    private val datas: BusDatabase = BusDatabase
) {
    suspend fun fetchRoute(routeKey: Int, isChinese: Boolean): Result<Route> = withContext(AppDispatchers.io()) {
        return@withContext try {
            val database = datas.openBusDatabase(applicationContext)
            // `use` closes the database whether the reads succeed or throw.
            val localRoute = database.use { db ->
                val route = datas.getRouteByKey(db, routeKey)
                try {
                    val pathList = route?.pathList?.map { path ->
                        path.copy(
                            stopList = datas.getStopsOnPath(db, routeKey, path.pathId).toItemList()
                        )
                    }
                    // A missing route yields null here, which sends the lookup to the remote
                    // service.
                    route?.copy(pathList = (pathList ?: emptyList()).toItemList())
                } catch (e: SQLException) {
                    // Unreadable local data falls back to the remote service
                    null
                }
            }

            localRoute?.let { Result.success(it) } ?: run {
                val language = if (isChinese) "zh" else "en"
                // The service already returns a `Result`. A null reply throws at `!!`, and the
                // outer catch turns that into a failure.
                busDataService.getRoute(routeKey, language)!!
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchRouteLine(routeKey: Int): Result<List<PolylineXmlHandler.PathPolyline>> {
        // Unlike `fetchRoute`, this has no catch and no dispatcher switch, so a null reply throws
        // to the caller.
        return busDataService.getRouteLine(routeKey)!!
    }
}
