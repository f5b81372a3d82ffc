package usecase

import android.content.Context
import app.bus.BusDatabase
import app.bus.Notifier
import app.bus.api.BusUrls
import app.database.update.DatabaseUpdateDataSource
import app.favorites.stop.StopInfo
import app.model.Route
import app.resources2.ResourceIds2
import app.settings.ItemCache
import app.settings.SettingsHelper
import app.transit.favorites.FavoriteGroup
import app.transit.favorites.RouteGroup2
import app.coroutines.AppDispatchers
import favorites.AppDatabaseProvider
import favorites.DatabaseContents
import kotlinx.coroutines.withContext

/**
 * Use case for database update operations.
 * 
 * Handles:
 * - Downloading new databases from remote URLs
 * - Refreshing favorite stops with updated database data
 */
class DatabaseUpdateUseCase(
    private val dataSource: DatabaseUpdateDataSource = DatabaseUpdateDataSource
) {
    private val dispatcher: kotlinx.coroutines.CoroutineDispatcher = AppDispatchers.dispatcher

    /**
     * Downloads a new database file from remote source.
     * 
     * @param context Application context
     * @param dbUrl URL to download database from
     * @param newDatabaseVersion Version number of the new database
     * @param dbLang Language chosen for the database
     * @return Result indicating success or failure
     */
    private suspend fun downloadNewDatabase(
        context: Context,
        dbUrl: String,
        newDatabaseVersion: Int,
        dbLang: SettingsHelper.AppLocale
    ): Result<Unit> {
        val appApplicationContext = context.applicationContext
        return withContext(dispatcher) {
            try {
                val settings = SettingsHelper(appApplicationContext)

                // A non-positive version means the latest-version lookup failed, so nothing is
                // downloaded or recorded.
                if (newDatabaseVersion <= 0) {
                    return@withContext Result.failure(Exception("fail to retrieve latestVersion $newDatabaseVersion"))
                }

                // Download database using data source
                DatabaseUpdateDataSource.downloadDatabase(appApplicationContext, dbUrl)

                // Record the new version and chosen language, and schedule next update
                settings.lastUpdateVersion = newDatabaseVersion
                // Version, language and schedule are written only after the download returns
                // without throwing, so a failed download leaves the recorded state unchanged.
                settings.currentDbLang = dbLang
                settings.scheduleNextUpdate()

                // Show notification
                val notifier = Notifier(appApplicationContext)
                val message = context.getString(ResourceIds2.databaseUpdatedMessage, newDatabaseVersion)
                notifier.showNotification("", message)
                
                // Update favorite stops with new database data
                updateObneNex(appApplicationContext)
                
                Result.success(Unit)
            } catch (e: Exception) {
                // Any exception from download, settings, notification or refresh becomes a failure
                // result instead of propagating.
                Result.failure(e)
            }
        }
    }

    companion object {
        /**
         * Refreshes favorite stops with updated database data.
         * 
         * This is done after the database is updated to ensure favorites
         * reference the latest route, path, and stop names.
         * 
         * @param dbHelper Database helper instance
         * @param applicationContext Application context
         * @param helper Database contents to update
         */
        fun refreshFavorites(dbHelper: BusDatabase, applicationContext: Context, helper: DatabaseContents) {
            // One connection serves every favorite lookup below and is closed once at the end.
            val database = dbHelper.openBusDatabaseForUse(applicationContext)

            for (group: FavoriteGroup in helper.favoriteGroups) {
                group.replaceFavorites(group.getFavorites().map{ si: StopInfo ->
                    val stop = si.stop
                    val route = dbHelper.getRouteByKey(database, stop.routeKey)
                    
                    // A route missing from the new database leaves the stored provider, path name
                    // and route name unchanged.
                    val provider = if (route != null) route.provider else stop.provider
                    val pathName = if (route != null) route.findPathName(stop.pathId) else stop.pathName
                    val routeName = if (route != null) route.routeName else stop.routeName
                    
                    // The stop lookup runs only when the route still exists, and the stored name
                    // stays if the stop is gone.
                    val updatedStopName = if (route != null) {
                        dbHelper.getStop(database, stop.routeKey, stop.stopId)?.stopName
                            ?: stop.stopName
                    } else {
                        stop.stopName
                    }

                    val updatedStop = stop.copy(
                        provider = provider,
                        routeName = routeName,
                        pathName = pathName,
                        stopName = updatedStopName
                    )

                    // Only the stop is replaced; every other StopInfo field carries over
                    // unchanged.
                    si.copy(stop = updatedStop)
                })
            }

            for (routeGroup: RouteGroup2 in helper.routeGroups) {
                routeGroup.replaceRoutes(routeGroup.getRoutes().map { routem: Route ->
                    val route = dbHelper.getRouteByKey(database, routem.routeKey)

                    // Refresh route data from the current DB when the route is still there.
                    if (route != null) {
                        // Route fields not listed here keep their stored values.
                        routem.copy(
                            provider = route.provider,
                            hashMd5 = route.hashMd5,
                            routeKey = route.routeKey,
                            routeId = route.routeId,
                            routeName = route.routeName,
                            description = route.description,
                            category = route.category,
                            sequence = route.sequence,
                            pathList = route.pathList
                        )
                    } else {
                        routem
                    }
                })
            }

            database.close()
        }
    }

    /**
     * Downloads new database, and updates favorites.
     * 
     * @param context Application context
     * @return Result indicating success or failure
     */
    suspend fun downloadNewDatabaseAndUpdateObneNex(
        context: Context,
        dbLang: SettingsHelper.AppLocale
    ): Result<Unit> {
        // The key is fetched once so the version check and the download URL use the same base.
        val dbKey = getDatabaseKey()
        val newDatabaseVer = getDatabaseLatestVersion(dbKey, dbLang)
        val dbUrl = BusUrls.getGzipUrl(dbKey, dbLang)

        return downloadNewDatabaseAndUpdateObneNex(context, dbUrl, newDatabaseVer, dbLang)
    }

    suspend fun downloadNewDatabaseAndUpdateObneNex(
        context: Context,
        dbUrl: String,
        newDatabaseVer: Int,
        dbLang: SettingsHelper.AppLocale
    ): Result<Unit> {
        // Download new database
        val downloadResult = downloadNewDatabase(context.applicationContext, dbUrl, newDatabaseVer, dbLang)
        // On failure the download result is returned as is and favorites are not refreshed here.
        if (downloadResult.isFailure) {
            return downloadResult
        }
        
        // Update favorite stops (also done in downloadNewDatabase)
        updateObneNex(context.applicationContext)
        
        return Result.success(Unit)
    }



    suspend fun getDatabaseKey(): String = dataSource.getDBBaseUrl()

    /**
     * A null key triggers a fresh fetch of the base URL.
     */
    suspend fun getDatabaseLatestVersion(dbKey: String?, dbLang: SettingsHelper.AppLocale): Int =
        DatabaseUpdateDataSource.getDBLatestVersion(dbKey ?: dataSource.getDBBaseUrl(), dbLang)

    suspend fun updateObneNex(context: Context) = withContext(dispatcher) {
        val helper = AppDatabaseProvider.getDatabase(context)
        refreshFavorites(BusDatabase, context, helper)
        // Favorites are saved only after every group has been refreshed.
        helper.save()
        // The cache is cleared after saving so later reads pick up the refreshed names.
        ItemCache.clear()
    }
}
