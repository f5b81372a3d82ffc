package com.quatador.mobile.client.android.abu.bus.favorites

import app.model.Stop
import app.favorites.stop.FavoriteStopService

internal class FavoritesRepository {
    private val database = FavoriteStopService
    /**
     * FavoriteStopService is a single object, so every repository instance shares these groups.
     */
    fun groups() = database.getGroups()

    suspend fun reloadData(): Result<List<FavoritesActivity.FavoriteEntry>> = database.reload(true)

    suspend fun removeGroups(groupIds: IntArray): Result<List<FavoritesActivity.FavoriteEntry>> =
        database.removeGroups(groupIds)

    suspend fun removeStops(stops: List<Stop>, groupId: Int): Result<List<FavoritesActivity.FavoriteEntry>> =
        database.removeItems(stops, groupId)

    /**
     * The service takes the new name first, the reverse of this method's parameters.
     */
    suspend fun renameGroup(groupId: Int, newName: String): Result<List<FavoritesActivity.FavoriteEntry>> =
        database.renameGroup(newName, groupId)

    suspend fun reorderGroups(orderedIds: IntArray): Result<List<FavoritesActivity.FavoriteEntry>> =
        database.reorderGroup(orderedIds)

    /**
     * The service takes the ids before the group id, the reverse of this method's parameters, so
     * keep the argument order here.
     */
    suspend fun reorderStops(groupId: Int, orderedIds: IntArray): Result<List<FavoritesActivity.FavoriteEntry>> =
        database.reorderGroupItem(orderedIds, groupId)

}
