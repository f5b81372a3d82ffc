/*
 * Runs route searches against RouteDatabase and publishes them through routeResults, a
 * MediatorLiveData that merges raw search output with favorite changes from RouteGroupViewModel.
 * Each public search suspends on the repository and stores its list in searchResults on the main
 * dispatcher. The mediator then copies remoteRoutePrefId from the matching favorite onto each
 * route flagged as favorite. When the favorite groups result yields a group, the last search
 * results are re-flagged against the current favorite ids and published again. query keeps the
 * last text passed through launchRouteSearch so that searchByCurrentQuery can repeat it.
 */
package app.search

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.model.FavoriteRoute
import bus.favorite.RouteDatabase
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup
import kotlinx.coroutines.withContext
import app.coroutines.AppDispatchers

/**
 * 路線搜尋 UseCase
 * 提供搜尋與收藏狀態同步功能
 */
class SearchRouteUseCase(
    private val repo: RouteDatabase = RouteDatabase(),
    private val favoriteRouteUseCase: RouteGroupViewModel = RouteGroupViewModel(),
) {

    /**
     * Set only by launchRouteSearch. searchByRouteKeys leaves it unchanged.
     */
    private var query: String = ""

    /**
     * Raw repository results. Observers see only routeResults.
     */
    private val searchResults =
            MutableLiveData<List<FavoriteRoute>>()

    val routeResults =
            MediatorLiveData<List<FavoriteRoute>>()


    /**
     * An emission from either source recomputes routeResults, so favorite changes refresh the
     * displayed results without a new search.
     */
    init {
        routeResults.addSource(searchResults) { routes ->
            onSearchResults(routes)
        }

        routeResults.addSource(
            favoriteRouteUseCase.groupsResult
        ) { result ->
            onPreferenceChanged(result)
        }
    }

    /* 搜尋結果更新 */

    private fun onSearchResults(
        routes: List<FavoriteRoute>
    ) {

        val updated =
            applyFavorites(routes.toList())

        routeResults.value = updated
    }

    /* 偏好資料更新 */

    private fun onPreferenceChanged(
        groups: PreferenceResult<List<RouteGroup>>
    ) {

        val group =
            groups.toRouteGroup()

        // When toRouteGroup yields null, routeResults keeps its current value.
        if (group != null) {

            val result =
                searchResults.value

            // isFavorite is recomputed from the current group ids before applyFavorites runs. If
            // no search has run yet, the published value becomes an empty list.
            val updated =
                result?.map { route ->
                    route.copy(
                        isFavorite =
                                getFavoriteIds()
                                    .contains(route.route.routeKey)
                    )
                }
                    ?.let { applyFavorites(it) }

            routeResults.value = updated.orEmpty()
        }
    }

    /* 收藏 ID */

    private fun getFavoriteIds(): List<Int> =
        favoriteRouteUseCase.groupIds

    /* 套用收藏狀態 */

    private fun applyFavorites(
        routes: List<FavoriteRoute>
    ): List<FavoriteRoute> {

        // Only routes flagged as favorite whose routeKey matches an entry in
        // favoriteRouteUseCase.routes get that entry's remoteRoutePrefId. For example, a flagged
        // route whose key is missing from routes passes through unchanged.
        return routes.map { route ->

            val favorite =
                if (route.isFavorite) {

                    favoriteRouteUseCase.routes
                        .find { it.routeKey == route.route.routeKey }

                } else {
                    null
                }

            if (favorite != null) {

                route.copy(
                    route = route.route.copy(
                        remoteRoutePrefId =
                                favorite.remoteRoutePrefId
                    )
                )

            } else {

                route
            }
        }
    }

    /* 搜尋入口 */

    private suspend fun launchRouteSearch(
        searchText: String,
        search: suspend () -> List<FavoriteRoute>
    ): List<FavoriteRoute> {

        // Stored before the search runs, so query changes even if search throws.
        query = searchText

        val results = search()

        updateSearchResult(results)

        return results
    }

    /* 更新 LiveData */

    private suspend fun updateSearchResult(
        routes: List<FavoriteRoute>
    ) {

        // LiveData.value must be set on the main thread, and this assignment triggers the
        // mediator's onSearchResults.
        withContext(AppDispatchers.main()) {
            searchResults.value = routes
        }
    }

    /* 清除快取 */

    fun clearCache() =
        repo.close()

    /* 搜尋方式 */

    suspend fun searchByCategory(
        keyword: String
    ) =
            launchRouteSearch(keyword) {
                // Like every search below, this passes the current favorite ids to the repository
                // along with the keyword.
                repo.searchRoutesByType(
                    keyword,
                    getFavoriteIds()
                )
            }

    suspend fun searchByKeyword(
        keyword: String
    ) =
            launchRouteSearch(keyword) {
                repo.searchRoutesByKeyword(
                    keyword,
                    getFavoriteIds()
                )
            }

    suspend fun searchByPrefix(
        keyword: String
    ) =
            launchRouteSearch(keyword) {
                repo.searchRoutesByTag(
                    keyword,
                    getFavoriteIds()
                )
            }

    suspend fun searchByRouteKeys(
        routeIds: List<Int>
    ): List<FavoriteRoute> {

        // Skips launchRouteSearch, so query still holds the previous search text.
        val results =
            repo.getFavoriteAndHistoryRoutes(
                routeIds,
                getFavoriteIds()
            )

        updateSearchResult(results)

        return results
    }

    suspend fun searchBySuffix(
        keyword: String
    ) =
            launchRouteSearch(keyword) {
                repo.searchRoutesBySuffix(
                    keyword,
                    getFavoriteIds()
                )
            }

    /**
     * Always repeats the query as a keyword search, whichever search method last set it.
     */
    suspend fun searchByCurrentQuery() =
        searchByKeyword(query)
}
