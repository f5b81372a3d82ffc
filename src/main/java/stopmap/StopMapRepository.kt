/*
 * Finds bus stops inside a map viewport by querying the local bus database on the IO dispatcher,
 * with the bounds padded on every side. Each call opens the database and closes it through use. A
 * failed query yields an empty list.
 */
package stopmap

import context.ApplicationContextRegistry
import com.google.android.gms.maps.model.LatLngBounds
import app.coroutines.AppDispatchers
import app.bus.BusDatabase
import kotlinx.coroutines.withContext
import app.model.TheLocation

class StopMapRepository {

    suspend fun findNearbyStops(
        bounds: LatLngBounds
    ): List<TheLocation> {
        return withContext(AppDispatchers.io()) {
            // Widen the bounds slightly so stops on the edges are included.
            val minLat = bounds.southwest.latitude - OFFSET_FACTOR
            val minLong = bounds.southwest.longitude - OFFSET_FACTOR
            val maxLat = bounds.northeast.latitude + OFFSET_FACTOR
            val maxLong = bounds.northeast.longitude + OFFSET_FACTOR
            val db = BusDatabase.openBusDatabase(ApplicationContextRegistry.getApplicationContext())
            db.use {
                try {
                    // Coordinates go in longitude-first order: min longitude, min latitude, max
                    // longitude, max latitude.
                    BusDatabase.getStopsInBounds(db, minLong, minLat, maxLong, maxLat)
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
    }

    private companion object {
        private const val OFFSET_FACTOR = 0.001
    }
}
