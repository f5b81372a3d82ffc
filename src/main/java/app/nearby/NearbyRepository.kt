/*
 * Gathers data for the nearby screen from three sources: geocoding a device Location into a
 * labelled address, the remote places client for directions and nearby places, and the local bus
 * database for nearby stop clusters with their routes. The geocoding and database calls move onto
 * the IO dispatcher, while the two remote calls run on the caller's dispatcher. Remote requests
 * carry an id from AppSignature.sign. The application context and a lazily built ApiLogger are
 * shared across calls, and only the remote nearby lookup uses the logger.
 */
package app.nearby

import android.content.Context
import android.location.Location
import app.bus.BusDatabase
import context.ApplicationContextRegistry
import app.coroutines.AppDispatchers
import app.location.getGeocodedAddress
import app.model.Region2
import app.model.TheLocation
import app.network.retrofit.PlacesClientHolder
import app.resources2.ResourceIds2
import app.settings.AppSignature
import apilog.ApiLogger
import kotlinx.coroutines.withContext

class NearbyRepository {
    suspend fun getAddress(location: Location): AddressPayload {
        return withContext(AppDispatchers.io()) {
            val provider = location.provider
            // The label, not the raw provider name, ends up in AddressPayload.provider: "gps"
            // gives "(GPS) ", and an unlisted provider gives an empty label.
            val prefix =
                when (provider) {
                    "fused" -> " "
                    "gps" -> "(GPS) "
                    "network" -> "(NET) "
                    else -> ""
                }
            // A null geocoding result falls back to the localized "address unavailable" string, so
            // address is never null.
            val addressResult = getGeocodedAddress(context, location.longitude, location.latitude)
                ?: context.getString(ResourceIds2.addressUnavailable)

            AddressPayload(provider = prefix, address = addressResult, location = location)
        }
    }

    suspend fun getDirection(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        mode: String,
    ): Result<List<Region2>> {
        // The id is signed from the summed coordinates; for example, latitudes 25.0 and 25.1 give
        // 50.1.
        val requestId = AppSignature.sign(startLat + endLat, startLng + endLng)
        // If the client returns null, !! throws NullPointerException instead of producing a failed
        // Result.
        return PlacesClientHolder.client.getDirections(requestId, startLat, startLng, endLat, endLng, mode)!!
    }

    suspend fun getNearbyFromLocal(
        latitude: Double,
        longitude: Double,
    ): List<TheLocation> =
        withContext(AppDispatchers.io()) {
            val db = BusDatabase.openBusDatabase(context)

            // use closes the database after the block, so all route lookups in the map must finish
            // inside it.
            db.use {
                // The same delta bounds both the cluster search and each cluster's route search.
                val latDelta = BusDatabase.getNearbyLatDelta(latitude, longitude)
                val stopClusters: List<TheLocation> = BusDatabase.getStopClusters(db, latitude, longitude, latDelta)
                stopClusters.map { it.copy(routes = BusDatabase.getRoutesNearLocation(db, it, latDelta)) }
            }
        }

    suspend fun getNearbyFromRemote(
        lat: Double,
        lng: Double,
        query: String,
    ): Result<List<TheLocation>> {
        store.logRequest()
        val placesRes = PlacesClientHolder.client.getNearby(AppSignature.sign(lat, lng), lat, lng, query)!!
        // On success, an empty string is logged. On failure, the exception text is logged.
        store.logResponse(placesRes.exceptionOrNull()?.toString() ?: "")
        return placesRes
    }

    private val context: Context = ApplicationContextRegistry.applicationContext
    /**
     * The logger is created on the first remote nearby request.
     */
    private val store: ApiLogger by
        lazy {
            ApiLogger(context)
        }

    data class AddressPayload(
        val provider: String,
        val address: String,
        val location: Location,
    )
}
