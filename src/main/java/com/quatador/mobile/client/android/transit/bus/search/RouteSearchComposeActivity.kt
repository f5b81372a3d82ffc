/*
 * Hosts the Compose bus route search screen, and passes every UI callback to the view model, to
 * pageLauncher for other pages, and to the analytics tracker. The keyboard mode lives in uiState,
 * which Compose collects. switchKeyboard, hideKeyboard, resetUiState and clearSoftKeyboardRequest
 * each replace it with a derived KeyboardMode. While the mode is DeviceKeyboard, the
 * KeyboardAwarePopup listener turns the measured height into the view model's progress. City
 * choices are stored as a comma-separated list of single-quoted station codes, in settings and in
 * BusDatabase. onCreate clears a filter that lists every code before the content is set, and
 * onDestroy releases the navigator's activity reference.
 */
package com.quatador.mobile.client.android.transit.bus.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.compose.rememberNavController
import app.account.ValidateAccountUseCase
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.bus.BusDatabase
import app.bus.style.BusTopAppBar
import bus.theme.BusTheme
import app.model.FavoriteRoute
import app.resources2.R
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.settings.StationCodes
import app.util3.dpToPx
import util.getDimensionPx
import app.util3.showToast
import app.util3.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.ui.BusRouteSearchTracker
import com.quatador.mobile.client.android.abu.bus.search.ui.FavoriteRouteNavigator
import com.quatador.mobile.client.android.abu.bus.search.ui.KeyboardAwarePopup
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max

class RouteSearchComposeActivity : BaseActivity() {

    /**
     * Created in onCreate on the content view; its listener is the only place that calls
     * viewModel.setProgress.
     */
    private var overlayController: KeyboardAwarePopup? = null
    /**
     * A plain field, not Compose state: onKeyboardPanelVisibilityChanged sets it, and
     * isKeyboardPanelVisible gets whatever it holds when the content next recomposes.
     */
    private var visible = false
    /**
     * Assigned in onCreate; onDestroy calls it, so it must not be read before onCreate runs or a
     * lateinit exception is thrown.
     */
    private lateinit var pageLauncher: FavoriteRouteNavigator
    /**
     * Starts as BusKeyboard(true) and is collected in setContent; handlers swap in a new value
     * derived from the current one rather than mutating it.
     */
    val uiState = MutableStateFlow<KeyboardMode>(KeyboardMode.BusKeyboard(true))
    private val screenType = SpaceId.RouteSearch
    private val trackingPage = Screen.BusRouteSearch
    /**
     * Its callback reloads the view model; it is handed to the content as migrationObserver.
     */
    private val activityLauncher = MigrationActivity.MigrationObserver(this) {
        viewModel.reload()
    }
    /**
     * Subtracted from the reported keyboard height only while the device keyboard is hidden.
     */
    private val toolbarHeightDp = 48
    private val isTablet: Boolean = AppEnvironment.isTablet()
    /**
     * Scoped to this activity by viewModels, so it outlives configuration changes; the factory
     * gets the tablet flag.
     */
    private val viewModel by viewModels<RouteSearchViewModel> {
        RouteSearchViewModel.Factory(isTablet)
    }
    private val analytics = BusRouteSearchTracker(screenType)

    // Station codes that have a provider in the bus database, in station code order
    private val searchTableNames by lazy {
        // Opened on first access, which happens during the first composition; use closes it once
        // the providers are read. Example: codes A, B, C with providers for A and C give A, C.
        val database = BusDatabase.openBusDatabase(this)
        val codes = ArrayList<String>()
        val allCodes = StationCodes.codes
        database.use { db ->
            val providers = BusDatabase.getProviders(db)
            codes.addAll(allCodes.filter { providers.containsKey(it) })
        }
        codes.toTypedArray()
    }

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, RouteSearchComposeActivity::class.java)
        }
    }

    /**
     * A null progress counts as 0, and the result is never below keyboard_min_height. Example:
     * progress 620.7 with a 400 px minimum gives 620, since toInt truncates; progress 300 gives
     * 400.
     */
    private fun getKeyboardHeight(): Int {
        val height = viewModel.progress.value
        return max(height?.toInt() ?: 0, getDimensionPx(R.dimen.keyboard_min_height, this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resetProvidersFilter()

        pageLauncher = FavoriteRouteNavigator(this)
        val contentView: View = findViewById(android.R.id.content)
        overlayController = KeyboardAwarePopup(this, contentView, object : KeyboardAwarePopup.KeyboardVisibilityListener {
            override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean, height: Int) {
                // Heights reported while the bus keyboard is in use are ignored.
                val state = uiState.value as? KeyboardMode.DeviceKeyboard ?: return
                // Subtracts 56 dp, and 48 dp more when the keyboard is hidden. Example at density
                // 2: height 1000 gives 888 while visible and 792 while hidden.
                val contentHeight = height - dpToPx(56)
                viewModel.setProgress((if (!keyboardVisible) contentHeight - dpToPx(toolbarHeightDp) else contentHeight).toFloat())

                // Once the device keyboard is really on screen, a pending show request is dropped
                // so it is not acted on again.
                if (keyboardVisible && state.display) {
                    clearSoftKeyboardRequest()
                }
            }
        })

        setContent {
            // Shared by the search bar and the content; remember keeps it only for this
            // composition, not across activity recreation.
            var textInput by remember { mutableStateOf(TextFieldValue("")) }
            val keyboardMode by uiState.collectAsState()
            val state by viewModel.uiState.collectAsState()

            BusTheme {
                // The search bar and the content get this same controller, and handlePopBack and
                // showSearchResult act on it.
                val navController = rememberNavController()

                // keyboardHeight and isKeyboardPanelVisible are read from activity fields each
                // time this lambda recomposes; the city list is the lazy searchTableNames.
                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            style = app.bus.style.BarStyle.Default,
                            leadingContent = {
                                RouteSearchBar(
                                    keyboardMode = keyboardMode,
                                    text = textInput,
                                    onTextChange = { textInput = it },
                                    navController = navController,
                                    onSwitchKeyboard = ::switchKeyboard,
                                )
                            },
                            onNavigationClick = { finish() },
                        )
                    },
                ) { paddingValues ->
                    RouteSearchContent(
                        paddingValues = paddingValues,
                        navController = navController,
                        keyboardMode = keyboardMode,
                        state = state,
                        text = textInput,
                        onTextChange = { textInput = it },
                        viewModel = viewModel,
                        cities = searchTableNames,
                        isTablet = isTablet,
                        isKeyboardPanelVisible = visible,
                        keyboardHeight = getKeyboardHeight(),
                        migrationObserver = activityLauncher,
                        screen = trackingPage,
                        spaceId = screenType,
                        onSearch = { text, action -> search(text, action) },
                        onKeyboardPanelVisibilityChanged = { visible = it },
                        onShowKeyboard = { resetUiState() },
                        onHideKeyboard = ::hideKeyboard,
                        onCitySelected = { cities, excluded -> onCitySelected(cities, excluded) },
                        onNavigateBack = { handlePopBack(navController) },
                        onShowSearchResult = { showSearchResult(navController) },
                        onResultScreenRouteClicked = ::onResultScreenRouteClicked,
                        onResultScreenRouteLongClicked = ::onResultScreenRouteLongClicked,
                        onResultScreenFavoriteIconClicked = ::onResultScreenFavoriteIconClicked,
                        onResultScreenSelectCityClicked = ::onResultScreenSelectCityClicked,
                        onResultScreenCleanHistoryClicked = ::onResultScreenCleanHistoryClicked,
                        onRouteSearchScreenSelectCityClicked = ::onRouteSearchScreenSelectCityClicked,
                        onRouteSearchScreenSwitchKeyboardClicked = ::onRouteSearchScreenSwitchKeyboardClicked,
                        onDialogRouteDetailClicked = ::onDialogRouteDetailClicked,
                        onDialogRouteInfoClicked = ::onDialogRouteInfoClicked,
                        onDialogRouteMapClicked = ::onDialogRouteMapClicked,
                        onFavoriteScreenRouteClicked = ::onFavoriteScreenRouteClicked,
                        onFavoriteScreenRouteLongClicked = ::onFavoriteScreenRouteLongClicked,
                        onFavoriteScreenRouteSortClicked = ::onFavoriteScreenRouteSortClicked,
                        onFavoriteScreenFavoriteIconClicked = ::onFavoriteScreenFavoriteIconClicked,
                        onAccountValidateEvent = ::onAccountValidateEvent,
                        onShowMessage = {
                            lifecycleScope.launch {
                                // Only show the message while the screen is in front
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                    // Read at the moment of display, after the lifecycle check.
                                    val message = getString(R.string.route_search_message)
                                    showToast(message)
                                }
                            }
                        },
                    )
                }
            }
        }
    }

    // Clears the provider filter when it lists exactly every station code
    private fun resetProvidersFilter() {
        // The stored filter has the form 'A','B'. The split removes the commas and the quotes are
        // stripped, so the list can be compared with the station codes via ==. Example: codes A
        // and B with a stored filter of 'A','B' give A, B, which equals the codes, so the filter
        // is cleared.
        val preferences = SettingsHelper(this)
        val stationCodes = StationCodes.codes
        val oldProviders = preferences.providersFilter
            .split(",").map {
                it.removePrefix("'").removeSuffix("'")
            }

        if (stationCodes == oldProviders) {
            preferences.providersFilter = ""
        }
    }

    // City names to choose from, and the indices of those left out of the saved filter
    private fun getCitySelection(context: Context): Pair<ImmutableList<String>, ImmutableSet<Int>> {
        // Repeats the provider query behind searchTableNames, but opens the database on every call
        // and reads the filter fresh, so it reflects the current settings.
        val database = BusDatabase.openBusDatabase(context)
        val codes = ArrayList<String>()
        val allCodes = StationCodes.codes
        val providersFilter = SettingsHelper(context).providersFilter
        database.use { db ->
            val providers = BusDatabase.getProviders(db)
            codes.addAll(allCodes.filter { providers.containsKey(it) })
        }
        val names = codes.map { StationCodes.getDisplayName(it) }
        val excluded = LinkedHashSet<Int>()
        // Indices refer to the filtered codes list, so they line up with names. Example: codes A,
        // B, C with filter 'A','C' exclude index 1. An empty filter excludes nothing.
        codes.forEachIndexed { index, code ->
            if (providersFilter.isNotEmpty() &&
                !providersFilter.split(",").map { it.removePrefix("'").removeSuffix("'") }.contains(code)) {
                excluded.add(index)
            }
        }
        // The LinkedHashSet keeps ascending index order, and it is passed through toList before
        // toImmutableSet.
        return Pair(names.toImmutableList(), excluded.toList().toImmutableSet())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the navigator's hold on this activity so it can be collected after destruction.
        pageLauncher.clearActivityRef()
    }

    /**
     * cities and excluded are parallel arrays; a shorter excluded array throws on indexing.
     * Example: cities A, B, C with excluded false, true, false store 'A','C', the format read back
     * by resetProvidersFilter and getCitySelection.
     */
    private fun onCitySelected(cities: Array<String>, excluded: BooleanArray) {
        val selectedCity = cities.indices.filter { !excluded[it] }.joinToString(",") { "'${cities[it]}'" }
        SettingsHelper(this).providersFilter = selectedCity
        BusDatabase.setProviderFilters(selectedCity)
    }

    // Back key down is consumed; the back press is dispatched on key up
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Because onKeyDown consumed the back key, the back action happens here, once per press,
        // through the dispatcher.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        // Runs before super.onPause so a DeviceKeyboard(true) request is not left pending while
        // the activity is in the background.
        clearSoftKeyboardRequest()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Sent on every resume, not only on creation, with the screen's space id attached.
        yi13nSendScreenView(trackingPage) {
            setSpaceId(screenType)
        }
    }

    /** Drops a pending request to show the device keyboard. */
    fun clearSoftKeyboardRequest() {
        // Relies on == against DeviceKeyboard(true); BusKeyboard modes and DeviceKeyboard(false)
        // are left as they are.
        if (uiState.value == KeyboardMode.DeviceKeyboard(true)) {
            uiState.value = KeyboardMode.DeviceKeyboard(false)
        }
    }

    private fun onAccountValidateEvent(event: ValidateAccountUseCase.ValidationState?) {
        // Null events are ignored.
        event?.let(viewModel::showValidationError)
    }

    private fun onDialogRouteDetailClicked(route: FavoriteRoute, fromSearchResult: Boolean) {
        // Each dialog handler logs an event only when fromSearchResult is true; the page is opened
        // either way.
        if (fromSearchResult) {
            analytics.trackSelectHistoryTime()
        }
        pageLauncher.showRouteDetail(route)
    }

    private fun onDialogRouteInfoClicked(route: FavoriteRoute, fromSearchResult: Boolean) {
        if (fromSearchResult) {
            analytics.trackSelectHistoryRoute()
        }
        pageLauncher.showBrowser(route)
    }

    private fun onDialogRouteMapClicked(route: FavoriteRoute, fromSearchResult: Boolean) {
        if (fromSearchResult) {
            analytics.trackSelectHistoryMap()
        }
        pageLauncher.showRouteMap(route)
    }

    private fun onFavoriteScreenFavoriteIconClicked(route: FavoriteRoute, index: Int) {
        // Removes the route by its route value and list index, then logs the unbookmark.
        viewModel.removeRoute(route.route, index)
        analytics.trackUnbookmark()
    }

    private fun onFavoriteScreenRouteClicked(route: FavoriteRoute) {
        analytics.trackSelectBookmark()
        pageLauncher.showRouteDetail(route)
    }

    private fun onFavoriteScreenRouteLongClicked(route: FavoriteRoute) {
        showRouteDialog(route, false)
    }

    private fun onFavoriteScreenRouteSortClicked(index: Int) {
        analytics.trackSort()
        pageLauncher.showFavoriteSort(index)
    }

    private fun onResultScreenCleanHistoryClicked() {
        analytics.trackDelete()
        viewModel.clearHistory()
    }

    private fun onResultScreenFavoriteIconClicked(route: FavoriteRoute) {
        // Only the add path reloads the view model, through requestAddFavorite; the remove path
        // just logs.
        if (route.isFavorite) {
            analytics.trackUnbookmark()
        } else {
            analytics.trackBookmark()
            requestAddFavorite()
        }
    }

    private fun onResultScreenRouteClicked(route: FavoriteRoute, fromSearchResult: Boolean) {
        // fromSearchResult decides which event is logged; both paths open the route detail.
        if (fromSearchResult) {
            analytics.trackSelectSuggestion()
        } else {
            analytics.trackSelectHistoryRoute()
        }
        pageLauncher.showRouteDetail(route)
    }

    private fun onResultScreenRouteLongClicked(route: FavoriteRoute, fromSearchResult: Boolean) {
        showRouteDialog(route, fromSearchResult)
    }

    private fun onResultScreenSelectCityClicked() {
        // Differs from onRouteSearchScreenSelectCityClicked only in the label sent to analytics.
        analytics.trackSelectCity("search_result_text")
        viewModel.showFilterOptions(getCitySelection(this))
    }

    private fun onRouteSearchScreenSelectCityClicked() {
        analytics.trackSelectCity("keyboard_icon")
        viewModel.showFilterOptions(getCitySelection(this))
    }

    private fun onRouteSearchScreenSwitchKeyboardClicked() {
        switchKeyboard()
    }

    private fun requestAddFavorite() {
        // Reloads everything rather than adding the one route.
        viewModel.reload()
    }

    private fun showRouteDialog(route: FavoriteRoute, fromSearchResult: Boolean) {
        viewModel.showFavoriteRoute(route, fromSearchResult)
    }

    private fun hideKeyboard() {
        // Keeps the keyboard type and switches to its off variant; resetUiState does the reverse
        // with on.
        uiState.value = uiState.value.off
    }

    private fun switchKeyboard() {
        analytics.trackSwitchKeyboard()
        // The event is logged before the mode changes, and swapType keeps the current mode's other
        // state.
        uiState.value = uiState.value.swapType
    }

    private fun dispatchPage(
        nav: NavController,
        page: SearchDestination,
        options: NavOptions? = null,
        extras: Navigator.Extras? = null
    ) {
        nav.navigate(page.route, options, extras)
    }

    private fun handlePopBack(nav: NavController) {
        val entry = nav.currentBackStackEntry

        // A null entry yields a null route, which differs from FavoriteRoutes, so popBackStack is
        // still called. Example: on SearchResult it pops; on FavoriteRoutes it does nothing.
        if (when (entry) {
                null -> null
                else -> entry.destination.route
            } != SearchDestination.FavoriteRoutes.route) {
            nav.popBackStack()
        }
    }

    private fun showSearchResult(nav: NavController) {
        val entry = nav.currentBackStackEntry
        val destination = SearchDestination.SearchResult

        // Navigates only when SearchResult is not already on top, so repeated calls do not stack
        // copies.
        if (when (entry) {
                null -> null
                else -> entry.destination.route
            } != destination.route) {
            dispatchPage(nav, destination)
        }
    }

    private fun search(text: String, action: Key.Action) {
        val searchType = Key.SearchType(text, action)
        // Empty text lists the history whatever the action.
        if (searchType.text.length == 0) {
            viewModel.listHistory()
        } else {
            when (searchType.searchType) {
                Key.Action.SearchKeyword -> viewModel.searchByKeyword(searchType.text)
                Key.Action.SearchSuffix -> viewModel.searchBySuffix(searchType.text)
                Key.Action.SearchPrefix -> viewModel.searchByPrefix(searchType.text)
                Key.Action.SearchCategory -> viewModel.searchByCategory(searchType.text)
                // A Route action starts no search.
                Key.Action.Route -> Unit
            }
        }

        // Analytics skip Route actions and empty text, so listing the history is never logged as a
        // search.
        if (action != Key.Action.Route && text.length > 0) {
            analytics.trackSearch(text)
        }
    }

    private fun resetUiState() {
        uiState.value = uiState.value.on
    }
}
