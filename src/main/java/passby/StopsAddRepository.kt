package passby

import app.favorites.stop.FavoriteStopService
import app.model.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity

/**
 * Thin wrapper over FavoriteStopService; the result is passed through unchanged.
 */
class StopsAddRepository {
    private val source = FavoriteStopService

    suspend fun addStopsToNewGroup(
        stops: List<Stop>,
        groupName: String
    ): Result<List<FavoritesActivity.FavoriteEntry>> = source.addStopsToNewGroup(stops, groupName)
}
