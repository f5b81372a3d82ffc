/*
 * Builds the favorite routes screen in Compose. FavoriteRoutesScreen asks for a reload once on
 * entry. When the loaded group list is empty, it requests a default group. It forwards each
 * validation state to a callback. It then shows either an empty-state view or the group pager.
 * FavoriteRoutesPager makes one page per group and pulls that group's routes, by group id, from
 * the provider as observed LiveData. User actions leave through callbacks, with the group id
 * attached where a group matters.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import app.account.validateAccount
import app.account.ReloginFlow
import app.account.ValidateAccountUseCase
import ads.AdConfig
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LiveData
import com.quatador.mobile.client.android.transit.bus.ui.view.StateEmptyView
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import app.ui2.BusBannerAd
import app.ui2.BusHorizontalPager
import app.model.FavoriteRoute
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import res.DrawableIds
import app.resources2.ResourceIds
import app.search.group.RouteGroupItem
import app.search.action.RouteSearchUiState
import app.search.action.SearchActionView

/**
 * Stateless screen: the caller owns all data and decides what each callback does, and the screen
 * only chooses which view to show and when to fire the one-off requests.
 */
@Composable
fun FavoriteRoutesScreen(
    onBack: () -> Unit,
    validateAccountHandler: ReloginFlow,
    favoriteRoutesProvider: (Int) -> LiveData<List<FavoriteRoute>>?,
    favoriteRoutes: ImmutableList<RouteGroupItem>?,
    emptyViewState: BusEmptyView.State?,
    validateState: ValidateAccountUseCase.ValidationState?,
    onRouteClicked: (FavoriteRoute) -> Unit,
    onRouteLongClicked: (FavoriteRoute) -> Unit,
    onRouteFavoriteIconClicked: (FavoriteRoute, Int) -> Unit,
    onRouteSortClicked: (Int) -> Unit,
    onListScrolled: () -> Unit,
    onAccountValidateEvent: (ValidateAccountUseCase.ValidationState?) -> Unit,
    requestReload: () -> Unit,
    requestCreateNewGroup: (String) -> Unit
) {
    val context = LocalContext.current
    // Takes over the system back press so that only onBack decides what happens.
    BackHandler { onBack() }
    // Keyed on Unit, so the reload runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { requestReload() }
    // If favorite routes is empty, create a new group
    if (favoriteRoutes != null && favoriteRoutes.isEmpty()) {
        // A null list means nothing has loaded yet, so only a loaded empty list gets here. The
        // Unit key fires once while this branch stays composed; if the list fills and later
        // empties again, the effect re-enters composition and fires again.
        LaunchedEffect(Unit) {
            // The name is read through the context because stringResource can only be called from
            // composable code, not inside this coroutine.
            val groupName = context.getString(ResourceIds.defaultGroupName)
            requestCreateNewGroup(groupName)
        }
    }
    // Collect validate state changes
    LaunchedEffect(validateState) {
        // The effect restarts whenever validateState changes. snapshotFlow over a plain parameter
        // emits just the captured value, so each new value, null included, reaches the callback
        // once.
        snapshotFlow { validateState }.collect { onAccountValidateEvent(it) }
    }
    Column(modifier = Modifier.testTag("route_search_favorites")) {
        BusBannerAd(
            Modifier.fillMaxWidth(),
            true
        )
        // weight(1f) gives this box all height left below the banner.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // A non-null empty-view state wins over the pager, even if groups exist.
            if (emptyViewState != null) {
                StateEmptyView(Modifier.fillMaxSize(), emptyViewState) {
                    // Clicks only start account validation for states that need a login; other
                    // states ignore the click.
                    if (it.requiresLogin) {
                        validateAccountHandler.validateAccount()
                    }
                }
            } else {
                FavoriteRoutesPager(
                    favoriteRoutes = favoriteRoutes,
                    favoriteRoutesProvider = favoriteRoutesProvider,
                    onRouteClicked = onRouteClicked,
                    onRouteLongClicked = onRouteLongClicked,
                    onRouteFavoriteIconClicked = onRouteFavoriteIconClicked,
                    onRouteSortClicked = onRouteSortClicked,
                    onListScrolled = onListScrolled
                )
            }
        }
    }
}

/**
 * One page per group, each with a header row and either the group's routes or an empty
 * placeholder.
 */
@Composable
private fun FavoriteRoutesPager(
    favoriteRoutes: ImmutableList<RouteGroupItem>?,
    favoriteRoutesProvider: (Int) -> LiveData<List<FavoriteRoute>>?,
    onRouteClicked: (FavoriteRoute) -> Unit,
    onRouteLongClicked: (FavoriteRoute) -> Unit,
    onRouteFavoriteIconClicked: (FavoriteRoute, Int) -> Unit,
    onRouteSortClicked: (Int) -> Unit,
    onListScrolled: () -> Unit
) {
    val groups = favoriteRoutes ?: emptyList()
    // The page count lambda reads groups.size, so a null list yields zero pages.
    val pagerState = rememberPagerState { groups.size }
    BusHorizontalPager(Modifier.fillMaxSize(), pagerState) { page ->
        val groupId = groups[page].groupId
        // A null provider result and LiveData with no value yet both become an empty list, so the
        // page shows the empty placeholder until routes arrive.
        val items = favoriteRoutesProvider(groupId)?.observeAsState()?.value ?: emptyList()
        Column {
            Row {
                // The sort action appears only when there is something to sort.
                if (items.isEmpty()) {
                    SearchActionView(state = RouteSearchUiState.SimpleRouteState(ResourceIds.favoriteRoutesHeader))
                } else {
                    SearchActionView(
                        state = RouteSearchUiState.ResourceRouteState(
                            ResourceIds.favoriteRoutesHeader,
                            ResourceIds.favoriteRoutesSort,
                            DrawableIds.iconSort,
                            1
                        ),
                        onItemClicked = { onRouteSortClicked(groupId) }
                    )
                }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                if (items.isEmpty()) {
                    BusEmptyViewContent(
                        Modifier.fillMaxSize(),
                        DrawableIds.iconEmptyFavorites,
                        stringResource(ResourceIds.favoriteRoutesEmpty)
                    )
                } else {
                    FavoriteRoutesList(
                        modifier = Modifier.fillMaxSize(),
                        routes = items.toImmutableList(),
                        scrollable = true,
                        onRouteFavoriteIconClicked = { favoriteRoute -> onRouteFavoriteIconClicked(favoriteRoute, groupId) },
                        onRouteClick = { favoriteRoute -> onRouteClicked(favoriteRoute) },
                        onRouteLongClick = { favoriteRoute -> onRouteLongClicked(favoriteRoute) },
                        onListScrolled = onListScrolled
                    )
                }
            }
        }
    }
}
