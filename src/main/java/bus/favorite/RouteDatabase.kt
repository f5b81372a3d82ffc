/*
 * Opens the bus SQLite database when constructed and forwards each route lookup to BusDatabase
 * with that connection, passing along the given route ids. Construction also loads the providers
 * filter from settings and installs it in BusDatabase. close releases the connection, so no query
 * should follow it.
 */
package bus.favorite

import android.database.sqlite.SQLiteDatabase
import app.bus.BusDatabase
import app.model.FavoriteRoute
import app.settings.SettingsHelper
import context.ApplicationContextRegistry

class RouteDatabase {

    private val database: SQLiteDatabase =
        BusDatabase.openBusDatabase(ApplicationContextRegistry.getApplicationContext())

    init {
        // Restrict queries to the providers selected in the settings
        val filter = SettingsHelper(ApplicationContextRegistry.getApplicationContext())
            .providersFilter2
        // The filter is set on BusDatabase itself, not on this instance's connection.
        BusDatabase.setProviderFilters(filter)
    }

    fun close(){
        database.close()
    }

    suspend fun getFavoriteAndHistoryRoutes(
        historyIds: List<Int>,
        favoriteIds: List<Int>
    ): List<FavoriteRoute> {
        // The argument order differs from this method's own: favoriteIds is passed before
        // historyIds.
        return BusDatabase.getFavoriteAndHistoryRoutes(database, favoriteIds, historyIds)
    }

    suspend fun searchRoutesByTag(name: String, ids: List<Int>): List<FavoriteRoute> {
        return BusDatabase.searchRoutesByPrefix(database, name, ids)
    }

    suspend fun searchRoutesByKeyword(name: String, ids: List<Int>): List<FavoriteRoute> {
        return BusDatabase.searchRoutesByKeyword(database, name, ids)
    }

    suspend fun searchRoutesBySuffix(suffix: String, ids: List<Int>): List<FavoriteRoute> {
        return BusDatabase.searchRoutesBySuffix(database, suffix, ids)
    }

    suspend fun searchRoutesByType(type: String, ids: List<Int>): List<FavoriteRoute> {
        return BusDatabase.searchRoutesByType(database, type, ids)
    }

}
