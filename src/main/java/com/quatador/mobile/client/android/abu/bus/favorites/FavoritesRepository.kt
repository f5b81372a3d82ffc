package com.quatador.mobile.client.android.abu.bus.favorites

import app.model.Stop
import app.favorites.stop.FavoriteStopService

internal class FavoritesRepository {
    private val database = FavoriteStopService
    /**
     * FavoriteStopService is a single object, so every repository instance shares these groups.
     */
    val groups = database.groups

    suspend fun reloadData(): Result<List<FavoritesActivity.GroupItem>> = database.loadGroups(true)

    suspend fun removeGroups(groupIds: IntArray): Result<List<FavoritesActivity.GroupItem>> =
        database.removeGroups(groupIds)

    suspend fun removeStops(stops: List<Stop?>, groupId: Int): Result<List<FavoritesActivity.GroupItem>> =
        database.removeStops(stops, groupId)

    /**
     * The service takes the new name first, the reverse of this method's parameters.
     */
    suspend fun renameGroup(groupId: Int, newName: String): Result<List<FavoritesActivity.GroupItem>> =
        database.renameGroup(newName, groupId)

    suspend fun reorderGroups(orderedIds: IntArray): Result<List<FavoritesActivity.GroupItem>> =
        database.reorderGroups(orderedIds)

    /**
     * The service takes the ids before the group id, the reverse of this method's parameters, so
     * keep the argument order here.
     */
    suspend fun reorderStops(groupId: Int, orderedIds: IntArray): Result<List<FavoritesActivity.GroupItem>> =
        database.reorderStops(orderedIds, groupId)

}
