/*
 * Wraps the directions web service and local storage for the directions screen. fetchDirection
 * forwards a request to DirectionsApi, and findRoutesByName queries the bus database. The
 * remaining methods read and write transit filter settings in the private "directions" preferences
 * file.
 */
package app.bus.directions

import android.content.Context
import android.content.SharedPreferences
import app.bus.BusDatabase
import app.bus.api.DirectionsApi
import app.model.Route
import app.network.retrofit.MapsClientProvider
import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import context.ApplicationContextRegistry

class DirectionsRepository(
    private val service: DirectionsApi = MapsClientProvider.client,
) {
    /**
     * The file is opened on first access, so ApplicationContextRegistry must already hold a
     * context by then.
     */
    private val prefs: SharedPreferences by lazy {
        ApplicationContextRegistry.applicationContext
            .getSharedPreferences("directions", Context.MODE_PRIVATE)
    }

    suspend fun fetchDirection(
        origin: String,
        destination: String,
        language: String,
        mode: TravelMode,
        stops: String,
        region: String,
        arriveAt: Long,
        transitRoutingPreference: TransitRoutingPreference?,
        units: String,
        key: String,
    ): Result<DirectionResponse> {
        // Converts milliseconds to whole seconds by integer division, so 90_500 becomes "90".
        val seconds = (arriveAt / 1000).toString()
        // The fixed "tw" and true are sent with every request. The !! throws NullPointerException
        // if getDirections returns null instead of a Result.
        return service.getDirections(
            origin,
            destination,
            mode,
            stops,
            "tw",
            region,
            true,
            language,
            seconds,
            transitRoutingPreference,
            units,
            key,
        )!!
    }

    fun findRoutesByName(routeName: String): List<Route> {
        val ctx = ApplicationContextRegistry.applicationContext
        val db = BusDatabase.openBusDatabase(ctx)
        // use closes the database after the lookup. Any exception from the query yields an empty
        // list instead of propagating.
        val list = db.use {
            try {
                BusDatabase.findRoutesByName(db, routeName)
            } catch (e: Exception) {
                null
            }
        }
        return list ?: emptyList()
    }

    fun getRoutesType(default: Int): Int {
        return prefs.getInt("routes_type", default)
    }

    /**
     * All four values go through one editor and a single apply, so they are committed together.
     * The getters below fall back to the caller's default for keys that were never saved.
     */
    fun saveTransitOptions(bus: Boolean, metro: Boolean, train: Boolean, routesType: Int) {
        val editor = prefs.edit()
        editor.putBoolean("transit_bus", bus)
        editor.putBoolean("transit_metro", metro)
        editor.putBoolean("transit_train", train)
        editor.putInt("routes_type", routesType)
        editor.apply()
    }

    fun isBusEnabled(default: Boolean): Boolean {
        return prefs.getBoolean("transit_bus", default)
    }

    fun isMetroEnabled(default: Boolean): Boolean {
        return prefs.getBoolean("transit_metro", default)
    }

    fun isTrainEnabled(default: Boolean): Boolean {
        return prefs.getBoolean("transit_train", default)
    }

    companion object
}
