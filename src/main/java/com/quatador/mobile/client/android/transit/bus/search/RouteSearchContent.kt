/*
 * Puts together the route search screen. A NavHost switches between the favourite routes and the
 * search results, an optional bus keypad sits below it, and a dialog sits over both. Keypad
 * presses go through applyKey to a new text, which is reported through onTextChange and then
 * searched. Results and groups come from the view model's LiveData and flows, while navigation,
 * keyboard and city choices go to the caller's callbacks.
 */
package com.quatador.mobile.client.android.transit.bus.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.account.ValidateAccountUseCase
import app.account.signIn
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.bus.style.BusTopAppBarDefaults
import app.migration.MigrationI13NPayload
import app.model.FavoriteRoute
import app.resources2.R
import app.search.action.RouteSearchUiState
import app.search.result.RouteSearchResultScreen
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.result.RouteSearchHistory
import com.quatador.mobile.client.android.abu.bus.search.ui.FavoriteRoutesScreen
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchDialog
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import kotlinx.collections.immutable.toImmutableList

/** Name of the keypad layout shown first; a key with the Route action switches to the layout named by its data. */
private const val DEFAULT_KEYPAD = "default"

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
@Composable
fun RouteSearchIcon() {
    Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null)
}

/**
 * Shows the search text field with a button to switch keyboards. The caller owns the text and the
 * keyboard mode.
 */
@Composable
fun RouteSearchBar(
    keyboardMode: KeyboardMode,
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    navController: NavHostController,
    onSwitchKeyboard: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // In bus-keyboard mode the field is read-only, so the text changes only through the keypad
        // and onTextChange.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            readOnly = keyboardMode is KeyboardMode.BusKeyboard,
            singleLine = true,
            textStyle = TextStyle(color = BusTopAppBarDefaults.surfaceColor()),
            modifier = Modifier.weight(1f).testTag("route_search_input"),
        )
        // The label names the keyboard the button switches to: ABC while the bus keypad is in use,
        // and 123 otherwise.
        IconButton(onClick = onSwitchKeyboard) {
            Text(if (keyboardMode is KeyboardMode.BusKeyboard) "ABC" else "123", color = BusTopAppBarDefaults.surfaceColor())
        }
    }
}

/** The new text a keypad key gives, or null for a key that changes no text. */
internal fun applyKey(text: String, key: Key): String? = when (key.input) {
    // Replace discards the old text. For example, text "30" with a Replace key whose data is "7"
    // becomes "7".
    Key.Input.Replace -> key.data
    // For example, "30" followed by an Append key with data "7" becomes "307".
    Key.Input.Append -> text + key.data
    // Removes the last character, so "307" becomes "30"; on empty text dropLast returns empty
    // text.
    Key.Input.Delete -> text.dropLast(1)
    // A key without an input kind yields null, and the keypad handler then ignores the press.
    null -> null
}

/**
 * Holds the screen's only local state, the keypad layout name. Everything else is passed in or
 * observed from viewModel.
 */
@Composable
fun RouteSearchContent(
    paddingValues: PaddingValues,
    navController: NavHostController,
    keyboardMode: KeyboardMode,
    state: RouteSearchUiState,
    text: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    viewModel: RouteSearchViewModel,
    cities: Array<String>,
    isTablet: Boolean,
    isKeyboardPanelVisible: Boolean,
    keyboardHeight: Int,
    migrationObserver: MigrationActivity.MigrationObserver,
    screen: Screen,
    spaceId: SpaceId,
    onSearch: (String, Key.Action) -> Unit,
    onKeyboardPanelVisibilityChanged: (Boolean) -> Unit,
    onShowKeyboard: () -> Unit,
    onHideKeyboard: () -> Unit,
    onCitySelected: (Array<String>, BooleanArray) -> Unit,
    onNavigateBack: () -> Unit,
    onShowSearchResult: () -> Unit,
    onResultScreenRouteClicked: (FavoriteRoute, Boolean) -> Unit,
    onResultScreenRouteLongClicked: (FavoriteRoute, Boolean) -> Unit,
    onResultScreenFavoriteIconClicked: (FavoriteRoute) -> Unit,
    onResultScreenSelectCityClicked: () -> Unit,
    onResultScreenCleanHistoryClicked: () -> Unit,
    onRouteSearchScreenSelectCityClicked: () -> Unit,
    onRouteSearchScreenSwitchKeyboardClicked: () -> Unit,
    onDialogRouteDetailClicked: (FavoriteRoute, Boolean) -> Unit,
    onDialogRouteInfoClicked: (FavoriteRoute, Boolean) -> Unit,
    onDialogRouteMapClicked: (FavoriteRoute, Boolean) -> Unit,
    onFavoriteScreenRouteClicked: (FavoriteRoute) -> Unit,
    onFavoriteScreenRouteLongClicked: (FavoriteRoute) -> Unit,
    onFavoriteScreenRouteSortClicked: (Int) -> Unit,
    onFavoriteScreenFavoriteIconClicked: (FavoriteRoute, Int) -> Unit,
    onAccountValidateEvent: (ValidateAccountUseCase.ValidationState?) -> Unit,
    onShowMessage: () -> Unit,
) {
    // observeAsState gives null until each LiveData first emits, which is why the screens below
    // get null or empty lists at first.
    val groupItems by viewModel.groupItems.observeAsState()
    val groups by viewModel.groupsResult.observeAsState()
    val results by viewModel.routeResults.observeAsState()
    val validation by viewModel.validationState.observeAsState()
    val dialogState by viewModel.dialogState.collectAsState()
    // Kept across recompositions, so the layout a Route key picked stays until another Route key
    // changes it.
    var keypad by remember { mutableStateOf(DEFAULT_KEYPAD) }
    val context = LocalContext.current

    // The NavHost takes weight 1, so it fills the height the keypad leaves.
    Column(modifier = Modifier.padding(paddingValues)) {
        // Starts on the favourite routes, and navController moves to the results route.
        NavHost(
            navController = navController,
            startDestination = SearchDestination.FavoriteRoutes.route,
            modifier = Modifier.weight(1f),
        ) {
            // groupItems stays null until the LiveData emits, so the screen is given no list
            // rather than an empty one.
            composable(SearchDestination.FavoriteRoutes.route) {
                FavoriteRoutesScreen(
                    onBack = onNavigateBack,
                    validateAccountHandler = viewModel,
                    favoriteRoutesProvider = { viewModel.routesInGroup(it) },
                    favoriteRoutes = groupItems?.toImmutableList(),
                    emptyViewState = null,
                    validateState = validation,
                    onRouteClicked = onFavoriteScreenRouteClicked,
                    onRouteLongClicked = onFavoriteScreenRouteLongClicked,
                    onRouteFavoriteIconClicked = onFavoriteScreenFavoriteIconClicked,
                    onRouteSortClicked = onFavoriteScreenRouteSortClicked,
                    onListScrolled = onHideKeyboard,
                    onAccountValidateEvent = onAccountValidateEvent,
                    requestReload = { viewModel.reload() },
                    requestCreateNewGroup = { viewModel.createNewGroup(it) },
                )
            }
            // Each selected route is saved through a new RouteSearchHistory instance. The group
            // add and remove requests go straight to the view model.
            composable(SearchDestination.SearchResult.route) {
                RouteSearchResultScreen(
                    onBack = onNavigateBack,
                    searchResult = results.orEmpty().toImmutableList(),
                    searchAction = state,
                    groups = groups?.data?.toImmutableList(),
                    isEditMode = false,
                    onSelectCityClicked = onResultScreenSelectCityClicked,
                    onCleanHistoryClicked = onResultScreenCleanHistoryClicked,
                    onRouteClicked = onResultScreenRouteClicked,
                    onRouteLongClicked = onResultScreenRouteLongClicked,
                    onRouteFavoriteIconClicked = onResultScreenFavoriteIconClicked,
                    onListScrolled = onHideKeyboard,
                    requestSelectRoute = { RouteSearchHistory().save(it) },
                    requestRemoveRouteFromGroup = { route, groupId -> viewModel.removeRoute(route, groupId) },
                    requestAddRouteFromGroup = { route, groupId -> viewModel.addRouteToGroup(route, groupId) },
                    requestAddRouteToDefaultGroup = { route, name -> viewModel.addRouteToDefaultGroup(route, name) },
                )
            }
        }
        // The keypad is drawn only in bus-keyboard mode and only while that mode's display flag is
        // set.
        if (keyboardMode is KeyboardMode.BusKeyboard && keyboardMode.display) {
            RouteSearchKeyboardView(
                modifier = Modifier.fillMaxWidth().testTag("route_search_keypad"),
                currentKey = keypad,
            ) { key ->
                if (key.action == Key.Action.Route) {
                    // A Route key switches the keypad layout to the one named by key.data, and
                    // leaves the text and search alone.
                    keypad = key.data
                } else {
                    // Pressing a key whose applyKey result is null returns here, so there is no
                    // text change, no search and no results screen.
                    val newText = applyKey(text.text, key) ?: return@RouteSearchKeyboardView
                    onTextChange(TextFieldValue(newText))
                    // newText is passed on because the text parameter still holds the old value
                    // until the caller's update recomposes this screen.
                    onSearch(newText, key.action)
                    onShowSearchResult()
                }
            }
        }
    }
    // Drawn outside the Column so it covers both the NavHost and the keypad. A completed relogin
    // reloads only when signed in. The city filter becomes one flag per entry of cities, true when
    // that index is in excluded; for example, three cities with excluded {1} give false, true,
    // false.
    RouteSearchDialog(
        state = dialogState,
        onRouteDetailClicked = onDialogRouteDetailClicked,
        onRouteTimeTableClicked = onDialogRouteInfoClicked,
        onRouteMapClicked = onDialogRouteMapClicked,
        validateAccountResponder = viewModel,
        onReloginRequest = { signIn(context) },
        onReloginFlowCompleted = { signedIn -> if (signedIn) viewModel.reload() },
        requestMigration = {
            migrationObserver.requestLoginAndMigrate(
                keyboardHeight,
                MigrationI13NPayload(spaceId, screen, "route_search_remote_tutorial", "route_search_remote_data_error", "route_search_remote_error")
            )
        },
        requestFeedBack = {},
        requestSaveCityFilter = { excluded -> onCitySelected(cities, BooleanArray(cities.size) { it in excluded }) },
        requestCleanHistory = onResultScreenCleanHistoryClicked,
        requestDialogDismiss = { viewModel.clearDialogState() },
    )
}
