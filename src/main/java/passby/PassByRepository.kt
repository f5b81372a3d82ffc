/*
 * Finds the stops that pass near a location, searching the local bus database first and asking the
 * places service only when that search finds nothing. It also hands the creation of a new stop
 * group to StopsAddRepository.
 */
package passby

import android.content.Context
import app.bus.BusDatabase
import app.model.Stop
import app.model.TheLocation
import app.network.retrofit.PlacesClientHolder
import app.settings.AppSignature
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import context.ApplicationContextRegistry
import kotlin.Result

class PassByRepository(
    private val stopAddRepository: StopsAddRepository = StopsAddRepository()
) {
    /**
     * The application context is read once, when the repository is built, and every later database
     * open uses it.
     */
    private val context: Context = ApplicationContextRegistry.applicationContext

    suspend fun getPassByStops(
        lon: Double,
        lat: Double,
        name: String,
        radiusMatch: String
    ): List<Stop> {
        // The database is opened fresh on each call, and the use block below closes it.
        val database = BusDatabase.openBusDatabase(context)
        val radius = app.bus.BusDatabase.getNearbyLonDelta(lon, lat)
        val loc = TheLocation(name, lat, lon, emptyList(), emptyList())

        // Local database first; fall back to the places service when nothing is found nearby
        return database.use { db ->
            try {
                app.bus.BusDatabase.findStopsNearLocation(db, loc, radius)
            } catch (e: Exception) {
                // A lookup that throws gives the same empty result as finding no stops, so it also
                // sends the call to the remote fallback.
                emptyList()
            }
        }.ifEmpty {
            val placesClient = PlacesClientHolder.client
            val placesReq = placesClient.getPassby(
                AppSignature.sign(lon, lat),
                lon,
                lat,
                name,
                radiusMatch
            )!!
            // Only the first result's stops are kept; a failed Result, an empty list or null stops
            // all give an empty list.
            placesReq.getOrNull()?.firstOrNull()?.stops ?: emptyList()
        }
    }

    suspend fun addStopsToNewGroup(
        stops: List<Stop>,
        groupName: String
    ): Result<List<FavoritesActivity.FavoriteEntry>> = stopAddRepository.addStopsToNewGroup(stops, groupName)
}
