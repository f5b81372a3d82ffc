/*
 * Holds a mutable id and name plus an ordered list of StopInfo that only this class can mutate.
 */
package app.transit.favorites

import app.favorites.stop.StopInfo

class FavoriteGroup(
    var id: Int,
    var name: String
) {
    private val favorites = mutableListOf<StopInfo>()

    fun addFavorite(favorite: StopInfo) {
        favorites.add(favorite)
    }

    fun addFavorites(favorites: List<StopInfo>) {
        this.favorites.addAll(favorites)
    }

    fun clear() {
        favorites.clear()
    }

    /**
     * Returns a copy, so later changes to the group do not show in it.
     */
    fun getFavorites(): List<StopInfo> = favorites.toList()

    val count: Int
        get() = favorites.size

    fun isEmpty(): Boolean = favorites.isEmpty()

    /**
     * An out-of-range index, e.g. -1 or count, is silently ignored.
     */
    fun removeFavoriteAt(index: Int) {
        if (index in favorites.indices) {
            favorites.removeAt(index)
        }
    }

    fun replaceFavorites(newFavorites: List<StopInfo>) {
        this.favorites.clear()
        this.favorites.addAll(newFavorites)
    }
}
