/*
 * Picks the UI state for the route search screen from whether the user has interacted, whether a
 * selection is present and whether the results are empty.
 */
package app.search

import app.model.FavoriteRoute
import app.resources2.ResourceIds
import app.resources2.StringIds
import app.search.action.RouteSearchUiState

class RouteStateResolver {
    fun resolveState(
        routeResult: List<FavoriteRoute>,
        hasInteracted: Boolean,
        selectedTextOrId: Boolean
    ): RouteSearchUiState {
        // Interaction is checked first, so results are ignored before any interaction. After it,
        // an empty list gives emptyState even when selectedTextOrId is true.
        return when {
            !hasInteracted -> if (selectedTextOrId) selectedState else idleState
            routeResult.isEmpty() -> emptyState
            else -> resultsState
        }
    }

    companion object {
        val idleState = RouteSearchUiState.SimpleRouteState(StringIds.Z8)
        private val emptyState = RouteSearchUiState.SimpleRouteState(StringIds.Y8)
        private val resultsState = RouteSearchUiState.ResourceRouteState(
            StringIds.Y8,
            StringIds.a9,
            ResourceIds.O0,
            0
        )
        private val selectedState = RouteSearchUiState.ResourceRouteState(
            StringIds.Z8,
            StringIds.M8,
            ResourceIds.L0,
            1
        )
    }
}
