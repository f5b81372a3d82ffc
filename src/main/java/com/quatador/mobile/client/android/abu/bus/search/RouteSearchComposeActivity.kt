/*
 * Builds a two-destination navigation host for searching bus routes and then filing a chosen route
 * into favorite groups. Navigation obtains one RouteSearchViewModel and one observed error state,
 * then hands them and every caller-supplied callback to buildNavGraph. buildNavGraph registers the
 * route-search screen as the start destination and the group-selection screen as the second. The
 * two content composables turn the view model's LiveData and StateFlow streams into Compose state
 * and forward user actions back to the view model.
 */
package com.quatador.mobile.client.android.abu.bus.search

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.search.result.RouteSearchResultScreen
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import filter.SearchFilter
import app.search.group.RouteGroupItem
import kotlinx.collections.immutable.toImmutableList
import app.model.FavoriteRoute
import model.Route

/**
 * The view model instance is received rather than created here, so both destinations read and
 * mutate the same search and group state.
 */
private fun NavGraphBuilder.buildNavGraph(
  viewModel: RouteSearchViewModel,
  onCancel: (SearchFilter.Option) -> Unit,
  onClose: () -> Unit,
  onBack: () -> Unit,
  onRouteClick: (FavoriteRoute) -> Unit,
  onSelect: (Int) -> Unit,
  onItemClick: (FavoriteRoute) -> Unit,
  onDone: () -> Unit,
  error: State<Throwable?>,
  onFavorite: (FavoriteRoute, Int) -> Unit,
  onFavoriteToggle: () -> Unit,
  onGroupToggle: (FavoriteRoute, Boolean) -> Unit,
  onRenameGroup: (FavoriteRoute, Boolean) -> Unit,
  onClear: (FavoriteRoute) -> Unit,
) {
  // Registered under the same route string that Navigation uses as startDestination, so this
  // screen is shown first.
  composable(SearchDestination.Route.route()) {
    SearchRouteContent(
      viewModel = viewModel,
      error = error,
      onClose = onClose,
      onRouteClick = onRouteClick,
      onItemClick = onItemClick,
      onFavorite = onFavorite,
      onSelect = onSelect,
      onBack = onBack,
      onCancel = onCancel,
    )
  }
  // Shared slide animation for entering and leaving the second destination
  val spring = tween<IntOffset>(500, easing = FastOutSlowInEasing)
  // Only this destination declares transitions: it slides in toward Start and out toward End using
  // the 500 ms tween above. The first destination keeps NavHost's own transitions.
  composable(
    route = SearchDestination.SearchResult.route(),
    enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, spring) },
    exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, spring) },
  ) {
    GroupSelectionContent(
      viewModel = viewModel,
      onClose = onClose,
      onDone = onDone,
      onFavoriteToggle = onFavoriteToggle,
      onGroupToggle = onGroupToggle,
      onRenameGroup = onRenameGroup,
      onClear = onClear,
      onBack = onBack,
    )
  }
}

@Composable
private fun Navigation(
  navController: NavHostController,
  modifier: Modifier,
  onRouteClick: (FavoriteRoute) -> Unit,
  onSelect: (Int) -> Unit,
  onItemClick: (FavoriteRoute) -> Unit,
  onFavorite: (FavoriteRoute, Int) -> Unit,
  onBack: () -> Unit,
  onCancel: (SearchFilter.Option) -> Unit,
  onDone: () -> Unit,
  onFavoriteToggle: () -> Unit,
  onGroupToggle: (FavoriteRoute, Boolean) -> Unit,
  onRenameGroup: (FavoriteRoute, Boolean) -> Unit,
  onClear: (FavoriteRoute) -> Unit,
  onClose: () -> Unit,
) {
  // Called outside the NavHost builder, so the view model comes from the enclosing
  // ViewModelStoreOwner rather than from a back stack entry, and it outlives navigation between
  // the two destinations.
  val vm = viewModel<RouteSearchViewModel>()
  // observeAsState without an initial value yields null until the LiveData emits. A null error
  // means no error view type is computed downstream.
  val error = vm.errorState().observeAsState()
  val routeDestination = SearchDestination.Route.route()
  NavHost(
    navController = navController,
    startDestination = routeDestination,
    modifier = modifier,
  ) {
    buildNavGraph(
      viewModel = vm,
      onCancel = onCancel,
      onClose = onClose,
      onBack = onBack,
      onRouteClick = onRouteClick,
      onSelect = onSelect,
      onItemClick = onItemClick,
      onDone = onDone,
      error = error,
      onFavorite = onFavorite,
      onFavoriteToggle = onFavoriteToggle,
      onGroupToggle = onGroupToggle,
      onClear = onClear,
      onRenameGroup = onRenameGroup,
    )
  }
}

@Composable
private fun SearchRouteContent(
  viewModel: RouteSearchViewModel,
  error: State<Throwable?>,
  onClose: () -> Unit,
  onRouteClick: (FavoriteRoute) -> Unit,
  onItemClick: (FavoriteRoute) -> Unit,
  onFavorite: (FavoriteRoute, Int) -> Unit,
  onSelect: (Int) -> Unit,
  onBack: () -> Unit,
  onCancel: (SearchFilter.Option) -> Unit,
) {
  // Both values stay null until their LiveData first emits, and routeItems is then passed on as
  // null instead of an empty list.
  val routes by viewModel.routes().observeAsState()
  val searchFilter by viewModel.searchFilter().observeAsState()
  val routeItems = routes?.toImmutableList()
  // The remember(viewModel) lambdas keep the same instance across recompositions while the view
  // model is unchanged, which keeps those parameters stable. The error is mapped through
  // BusEmptyView.ErrorType.fromThrowable only when non-null.
  RouteSearchResultScreen(
    onClose,
    viewModel,
    remember(viewModel) { { index: Int -> viewModel.stopAt(index) } },
    routeItems,
    error.value?.let { BusEmptyView.ErrorType.fromThrowable(it) },
    searchFilter,
    onRouteClick,
    onItemClick,
    onFavorite,
    onSelect,
    onBack,
    onCancel,
    remember(viewModel) { { viewModel.clearSelection() } },
    remember(viewModel) { { newGroupName: String -> viewModel.renameGroup(newGroupName) } },
  )
}

@Composable
private fun GroupSelectionContent(
  viewModel: RouteSearchViewModel,
  onClose: () -> Unit,
  onDone: () -> Unit,
  onFavoriteToggle: () -> Unit,
  onGroupToggle: (FavoriteRoute, Boolean) -> Unit,
  onRenameGroup: (FavoriteRoute, Boolean) -> Unit,
  onClear: (FavoriteRoute) -> Unit,
  onBack: () -> Unit,
) {
  val groups by viewModel.groups().observeAsState()
  // collectAsState on a StateFlow starts from its current value, so isFavorite and preference are
  // never missing, unlike the LiveData-backed groups and favorites.
  val isFavorite by viewModel.isFavorite().collectAsState()
  val preference by viewModel.preference().collectAsState()
  val favorites by viewModel.preferenceResult().observeAsState()
  // A null groups value becomes an empty list, while a missing favorites result is passed as null.
  // The last four lambdas, remembered per view model, forward group removal and route assignment,
  // unassignment and addition to the view model.
  RouteGroupItem(
    onClose,
    groups.orEmpty().toImmutableList(),
    preference,
    favorites?.data?.toImmutableList(),
    isFavorite,
    onDone,
    onFavoriteToggle,
    onGroupToggle,
    onRenameGroup,
    onClear,
    onBack,
    remember(viewModel) { { index: Int -> viewModel.removeGroup(index) } },
    remember(viewModel) { { route: Route, index: Int -> viewModel.assignRoute(route, index) } },
    remember(viewModel) { { route: Route, index: Int -> viewModel.unassignRoute(route, index) } },
    remember(viewModel) { { route: Route, defaultGroupName: String -> viewModel.addRouteToGroup(route, defaultGroupName) } },
  )
}
