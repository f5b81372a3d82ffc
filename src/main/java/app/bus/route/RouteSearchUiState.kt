package app.bus.route

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * The bar above search results: a title alone, or a title with one action that reports
 * actionIndex when tapped.
 */
sealed class RouteSearchUiState {
    abstract val titleRes: Int

    data class SimpleRouteState(@StringRes override val titleRes: Int) : RouteSearchUiState()

    data class ResourceRouteState(
        @StringRes override val titleRes: Int,
        @StringRes val actionTextRes: Int,
        @DrawableRes val actionIconRes: Int,
        val actionIndex: Int,
    ) : RouteSearchUiState()
}
