/*
 * Loads airport bus groups, each an airport name paired with its routes. Grouped rows come from
 * the bus database first, and a bundled JSON asset is parsed only when that query returns an empty
 * list. Both public suspend methods open the database on the injected dispatcher and close it
 * through use. The fallback walks the asset's "airport_bus_list" array and looks up each route id
 * in the same open database, skipping routes whose key comes back as -1.
 */
package app.airport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.bus.BusDatabase
import app.bus.api.BusUrls
import app.model.Route
import app.util3.forEachInt
import app.util3.mapJsonObjects
import context.ApplicationContextRegistry
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class MelmeNiaDataSource(
    val applicationContext: Context = ApplicationContextRegistry.applicationContext,
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io
) {
    /**
     * Returns null when the asset cannot be opened or read, and parseAirports turns that null into
     * an empty list.
     */
    private fun readAirportJson(context: Context): String? {
        return try {
            context.assets.open("airport_bus.json").use { stream ->
                val size = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                String(buffer)
            }
        } catch (ex: IOException) {
            null
        }
    }

    suspend fun getAirports(): List<Pair<String, List<Route>>> {
        return withContext(ioDispatcher) {
            // The fallback runs inside use, so the database stays open while parseAirports looks
            // up each route and closes only after the list is built.
            BusDatabase.openBusDatabase(applicationContext).use { db ->
                BusDatabase.getGroupedAirportRoutes(db).ifEmpty { parseAirports(applicationContext, BusDatabase, db) }
            }
        }
    }

    suspend fun getDefaultAirport(): Int? {
        return withContext(ioDispatcher) {
            // The -1 passed as the default comes back when no index is stored, and takeIf maps it
            // to null for callers.
            BusDatabase.openBusDatabase(applicationContext).use { db ->
                BusDatabase.getAirportIndex(db, BusUrls.dataKey, -1).takeIf { it != -1 }
            }
        }
    }

    private fun parseAirports(
        context: Context,
        busDb: BusDatabase,
        database: SQLiteDatabase
    ): List<Pair<String, List<Route>>> {
        val json = readAirportJson(context)
        return if (json != null) {
            val jsonList = JSONObject(json).getJSONArray("airport_bus_list")
            jsonList.mapJsonObjects { parseAirport(busDb, database, it) }
        } else {
            emptyList()
        }
    }

    private fun parseAirport(
        busDb: BusDatabase,
        database: SQLiteDatabase,
        airport: JSONObject
    ): Pair<String, List<Route>> {
        val airportName = airport.getString("name")
        val routeList = mutableListOf<Route>()
        val routesString = airport.getJSONArray("routes")
        // Route ids are resolved in array order, so the resulting list keeps the JSON order minus
        // any skipped ids.
        routesString.forEachInt { addRoute(busDb, database, routeList, it) }
        return Pair(airportName, routeList.toList())
    }

    private fun addRoute(
        busDb: BusDatabase,
        database: SQLiteDatabase,
        list: MutableList<Route>,
        routeId: Int
    ) {
        return busDb.getRouteDetail(database, routeId).run {
            // A routeKey of -1 marks a failed lookup, so that route is left out and the airport
            // can end up with fewer routes than ids.
            if (routeKey != -1) list.add(this)
        }
    }
}
