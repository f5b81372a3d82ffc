package app.search.action

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** The line above the route search results: a title, or a title with an action. */
sealed class RouteSearchUiState {
    data class SimpleRouteState(@StringRes val title: Int) : RouteSearchUiState()

    /** [actionIndex] tells the caller which action the user picked. */
    data class ResourceRouteState(
        @StringRes val title: Int,
        @StringRes val action: Int,
        @DrawableRes val icon: Int,
        val actionIndex: Int,
    ) : RouteSearchUiState()
}
