/*
 * Renders the route search result screen: a fixed-height banner ad at the top, then a
 * search-action header, then either an empty-state view or the list of matching routes.
 * RouteSearchResultScreen lays out these parts. SearchActionContent turns the header's UI state
 * into a SearchActionView and maps its item indexes to callbacks. SearchResultList adapts the
 * list's callbacks into group add and remove requests, choosing by how many route groups exist.
 * The composables hold no state of their own, so the caller owns every value and acts on every
 * event.
 */
package app.search.result

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.model.FavoriteRoute
import app.model.Route
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.search.action.RouteSearchUiState
import app.search.action.RouteSearchUiState.ResourceRouteState
import app.search.action.RouteSearchUiState.SimpleRouteState
import app.search.action.SearchActionView
import app.ui2.BusBannerAd
import bus.theme.LocalColorScheme
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.search.ui.FavoriteRoutesList
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import kotlinx.collections.immutable.ImmutableList

/**
 * Stateless entry point. In edit mode the empty-state text changes and isEditMode is forwarded
 * with every route click and long click. Back presses, header taps and list events all go to the
 * caller's callbacks.
 */
@Composable
fun RouteSearchResultScreen(
    onBack: () -> Unit,
    searchResult: ImmutableList<FavoriteRoute>,
    searchAction: RouteSearchUiState,
    groups: ImmutableList<RouteGroup>?,
    isEditMode: Boolean,
    onSelectCityClicked: () -> Unit,
    onCleanHistoryClicked: () -> Unit,
    onRouteClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteLongClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteFavoriteIconClicked: (FavoriteRoute) -> Unit,
    onListScrolled: () -> Unit,
    requestSelectRoute: (Int) -> Unit,
    requestRemoveRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteToDefaultGroup: (Route, String) -> Unit
) {
    // Takes over the system back press while this screen is in composition and sends it to onBack.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = LocalColorScheme.current.background)
            .testTag("route_search_search_result"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BusBannerAd(
            modifier = Modifier.fillMaxWidth().height(64.dp)
        )
        SearchActionContent(
            searchAction = searchAction,
            onSelectCityClicked = onSelectCityClicked,
            onCleanHistoryClicked = onCleanHistoryClicked
        )
        // An empty result list shows a placeholder instead of the list. Edit mode uses its own
        // icon and title and leaves out the subtitle.
        if (searchResult.isEmpty()) {
            // weight(1f) gives the placeholder all the height left below the banner and the
            // header, so it fills the rest of the Column.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                if (!isEditMode) {
                    BusEmptyViewContent(
                        modifier = Modifier.fillMaxWidth(),
                        iconRes = ResourceIds.empty_result_icon,
                        title = stringResource(id = ResourceIds2.empty_result_title),
                        subtitle = stringResource(id = ResourceIds2.empty_result_subtitle)
                    )
                } else {
                    BusEmptyViewContent(
                        modifier = Modifier.fillMaxWidth(),
                        iconRes = ResourceIds.empty_edit_result_icon,
                        title = stringResource(id = ResourceIds2.empty_edit_result_title),
                    )
                }
            }
        } else {
            SearchResultList(
                modifier = Modifier.fillMaxWidth().weight(1f).testTag("route_search_result"),
                searchResult = searchResult,
                groups = groups,
                isEditMode = isEditMode,
                onRouteClicked = onRouteClicked,
                onRouteLongClicked = onRouteLongClicked,
                onRouteFavoriteIconClicked = onRouteFavoriteIconClicked,
                onListScrolled = onListScrolled,
                requestSelectRoute = requestSelectRoute,
                requestRemoveRouteFromGroup = requestRemoveRouteFromGroup,
                requestAddRouteFromGroup = requestAddRouteFromGroup,
                requestAddRouteToDefaultGroup = requestAddRouteToDefaultGroup
            )
        }
    }
}

/**
 * The header action row. A null state draws nothing. SimpleRouteState is shown without a click
 * handler. For ResourceRouteState, item 0 clears history and item 1 opens city selection; any
 * other index is ignored.
 */
@Composable
private fun SearchActionContent(
    searchAction: RouteSearchUiState?,
    onSelectCityClicked: () -> Unit,
    onCleanHistoryClicked: () -> Unit
) {
    when (searchAction) {
        is SimpleRouteState -> {
            SearchActionView(state = searchAction)
        }

        is ResourceRouteState -> {
            SearchActionView(state = searchAction, onItemClicked = {
                if (it == 0) {
                    onCleanHistoryClicked.invoke()
                } else if (it == 1) {
                    onSelectCityClicked.invoke()
                }
            })
        }

        null -> {}
    }
}

/**
 * Wraps FavoriteRoutesList with scrolling turned on. A route click first asks for that route's
 * routeKey to be selected and then reports the click with the current edit mode.
 */
@Composable
private fun SearchResultList(
    modifier: Modifier = Modifier,
    searchResult: ImmutableList<FavoriteRoute>,
    groups: ImmutableList<RouteGroup>?,
    isEditMode: Boolean,
    onRouteClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteLongClicked: (FavoriteRoute, Boolean) -> Unit,
    onRouteFavoriteIconClicked: (FavoriteRoute) -> Unit,
    onListScrolled: () -> Unit,
    requestSelectRoute: (Int) -> Unit,
    requestRemoveRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteFromGroup: (Route, Int) -> Unit,
    requestAddRouteToDefaultGroup: (Route, String) -> Unit
) {
    // The Context is captured here because the favorite-icon lambda is not composable.
    // stringResource cannot be called inside it, so the default group name is resolved with
    // getString when the icon is tapped.
    val context = LocalContext.current
    FavoriteRoutesList(
        modifier = modifier,
        routes = searchResult,
        scrollable = true,
        onRouteFavoriteIconClicked = toggleFavorite@{ routeAndGroup ->
            val route: Route = routeAndGroup.route
            // Without groups the route goes to a new default group; with exactly one group it is toggled there
            when (groups?.size ?: 0) {
                // Null groups count as zero. The tap is reported, and the route is added to a new
                // group named with the localized default group name.
                0 -> {
                    onRouteFavoriteIconClicked.invoke(routeAndGroup)
                    val groupName = context.getString(ResourceIds2.default_group_name)
                    requestAddRouteToDefaultGroup.invoke(route, groupName)
                }
                1 -> {
                    // If the only group has a null id, the lambda returns early. The tap is then
                    // not reported and no group request is made.
                    val targetGroup = groups?.getOrNull(0) ?: return@toggleFavorite
                    val groupId = targetGroup.id ?: return@toggleFavorite
                    onRouteFavoriteIconClicked.invoke(routeAndGroup)
                    // isFavorite is the route's state at the moment of the tap. For example, a
                    // route already marked favorite is removed from the single group, and an
                    // unmarked one is added to it.
                    if (routeAndGroup.isFavorite) {
                        requestRemoveRouteFromGroup.invoke(route, groupId)
                    } else {
                        requestAddRouteFromGroup.invoke(route, groupId)
                    }
                }
                else -> {}
            }
        },
        onRouteClick = {
            requestSelectRoute.invoke(it.route.routeKey)
            onRouteClicked.invoke(it, isEditMode)
        },
        onRouteLongClick = {
            onRouteLongClicked.invoke(it, isEditMode)
        },
        onListScrolled = onListScrolled
    )
}
