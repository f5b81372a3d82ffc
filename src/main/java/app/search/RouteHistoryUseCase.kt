/*
 * Forwards route history reads, single removals and full clears to SearchHistoryRepository.
 */
package app.search

import bus.favorite.SearchHistoryRepository

class RouteHistoryUseCase(
    private val repository: SearchHistoryRepository =
            SearchHistoryRepository()
) {

    suspend fun getRouteIds(): List<Int> =
        repository.getHistory()

    fun removeRouteId(position: Int) =
        repository.removeHistoryItem(position)

    fun clearRouteIds() =
        repository.clear()
}
