/*
 * Runs route searches and history listings on a background dispatcher, turns their results into a
 * UI state, and forwards group edits and dialog requests to helper objects. Every search goes
 * through launchSearchJob, which cancels any search still running before launching the next one.
 * Group edits report failures through errorSource. The errors LiveData maps each failure to an
 * error code, asks the dialog helper to show it, and then republishes the throwable. Relogin
 * behaviour is delegated to the account validation helper given at construction.
 */
package com.quatador.mobile.client.android.transit.bus.search

import app.account.ReloginFlow
import app.account.ValidateAccountUseCase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import promo.popup.PopUp
import app.model.FavoriteRoute
import app.model.Route
import app.search.action.RouteSearchUiState
import app.search.AppPromoUseCase
import app.search.RouteGroupManageUseCase
import app.search.RouteGroupViewModel
import app.search.RouteHistoryUseCase
import app.search.RouteStateResolver
import app.search.SearchRouteUseCase
import app.search.SearchViewModel
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet

/**
 * By default the constructor builds each helper itself. searchRouteUseCase receives the same
 * favoriteUseCase instance this class exposes, and routeSearchDialogUseCase receives the same
 * showAppPromoUseCase instance.
 */
class RouteSearchViewModel(
    private val isLoggedIn: Boolean,
    private val validateAccountUseCase: ValidateAccountUseCase = ValidateAccountUseCase(),
    private val showAppPromoUseCase: AppPromoUseCase = AppPromoUseCase(),
    private val routeSearchDialogUseCase: SearchViewModel = SearchViewModel(showAppPromoUseCase),
    private val favoriteUseCase: RouteGroupViewModel = RouteGroupViewModel(),
    private val manageRouteGroup: RouteGroupManageUseCase = RouteGroupManageUseCase(),
    private val searchRouteUseCase: SearchRouteUseCase = SearchRouteUseCase(
        favoriteRouteUseCase = favoriteUseCase
    ),
    private val searchHistoryUseCase: RouteHistoryUseCase = RouteHistoryUseCase(),
    private val createAction: RouteStateResolver = RouteStateResolver()
) : ViewModel(), ReloginFlow by validateAccountUseCase {
    /**
     * Holds only the latest search coroutine, so the next launchSearchJob call can cancel it.
     * Group edits are launched without being stored here.
     */
    private var job: Job? = null

    /**
     * Stays null until setProgress is first called.
     */
    private val mutableProgress: MutableStateFlow<Float?> = MutableStateFlow(null)
    val progress = mutableProgress.asStateFlow()

    /**
     * A getter, so the use case's state is read again on every access.
     */
    val validationState get() = validateAccountUseCase.state

    val dialogState = routeSearchDialogUseCase.state

    private val errorSource = MutableLiveData<Throwable?>()
    /**
     * A PreferenceException supplies its own error code, and any other throwable maps to
     * ErrorCode.Unspecified. The dialog is shown before the value is set. A null from clearError
     * shows nothing and just clears the value. As with any MediatorLiveData, the source is only
     * followed while errors has an active observer.
     */
    val errors: LiveData<Throwable?> = MediatorLiveData<Throwable?>().apply {
        addSource(errorSource) { throwable ->
            throwable?.let { (it as? PreferenceException)?.error ?: ErrorCode.Unspecified }
                ?.let(this@RouteSearchViewModel::showErrorCode)
            value = throwable
        }
    }

    val groupItems = favoriteUseCase.groupItemsLiveData

    val groupsResult = favoriteUseCase.groupsResult

    /**
     * Read from the use case on each access rather than cached here.
     */
    val routeResults get() = searchRouteUseCase.routeResults

    private val dispatcher = AppDispatchers.background()

    private val mutableLoading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = mutableLoading.asStateFlow()

    /**
     * Starts idle, so observers get a valid state before any search has finished.
     */
    private val mutableUiState = MutableStateFlow<RouteSearchUiState>(RouteStateResolver.idleState)
    val uiState: StateFlow<RouteSearchUiState> = mutableUiState.asStateFlow()

    // A failing search job ends the loading and shows the error dialog.
    private val exceptionHandler = CoroutineExceptionHandler { _, _ ->
        mutableLoading.value = false
        showErrorCode(ErrorCode.Unspecified)
    }

    fun addRouteToDefaultGroup(route: Route, groupName: String) {
        viewModelScope.launch {
            // A success yields a null exception, so a successful edit also clears any earlier
            // error.
            errorSource.value = manageRouteGroup.addRouteToDefaultGroup(route, groupName).exceptionOrNull()
        }
    }

    fun addRouteToGroup(route: Route, groupId: Int) {
        viewModelScope.launch {
            errorSource.value = manageRouteGroup.addRouteToGroup(route, groupId).exceptionOrNull()
        }
    }

    /**
     * Re-listing runs a fresh search on the now empty id list, so the displayed history and
     * uiState follow the cleared store.
     */
    fun clearHistory() {
        searchHistoryUseCase.clearRouteIds()
        listHistory()
    }

    fun createNewGroup(groupName: String) {
        viewModelScope.launch {
            errorSource.value = manageRouteGroup.createGroup(groupName).exceptionOrNull()
        }
    }

    fun clearDialogState() {
        routeSearchDialogUseCase.clearState()
    }

    fun clearError() {
        errorSource.value = null
    }

    fun routesInGroup(groupId: Int) = favoriteUseCase.groupRoutes.get(groupId)

    /**
     * This is the only search path that passes true. It raises the loading flag and also tells
     * resolveState the result is a history listing.
     */
    fun listHistory() = launchSearchJob(true) {
        val list = searchHistoryUseCase.getRouteIds()
        searchRouteUseCase.searchByRouteKeys(list)
    }

    fun showValidationError(state: ValidateAccountUseCase.ValidationState) {
        routeSearchDialogUseCase.showLoadError(state)
    }

    fun showAppPromo() {
        routeSearchDialogUseCase.showAppPromo()
    }

    fun reload() {
        viewModelScope.launch {
            errorSource.value = manageRouteGroup.reload().exceptionOrNull()
        }
    }

    fun removeRoute(route: Route, groupId: Int) {
        viewModelScope.launch {
            errorSource.value = manageRouteGroup.removeRouteFromGroup(route, groupId).exceptionOrNull()
        }
    }

    /**
     * Keyword-style searches pass false, which also clears a loading flag left up by a history
     * listing that this call cancels.
     */
    fun searchByCategory(category: String) {
        launchSearchJob(false) {
            searchRouteUseCase.searchByCategory(category)
        }
    }

    fun searchByKeyword(query: String) {
        launchSearchJob(false) {
            searchRouteUseCase.searchByKeyword(query)
        }
    }

    fun searchByPrefix(query: String) {
        launchSearchJob(false) {
            searchRouteUseCase.searchByPrefix(query)
        }
    }

    fun searchBySuffix(suffix: String) {
        launchSearchJob(false) {
            searchRouteUseCase.searchBySuffix(suffix)
        }
    }

    /**
     * Repeats whatever query the search use case last stored.
     */
    fun searchWithLatestQuery() {
        launchSearchJob(false) {
            searchRouteUseCase.searchByCurrentQuery()
        }
    }

    /**
     * Unlike clearHistory, this does not re-list, so uiState keeps showing the removed entry until
     * the next search.
     */
    fun removeHistoryItem(index: Int) {
        searchHistoryUseCase.removeRouteId(index)
    }

    fun showFilterOptions(options: Pair<ImmutableList<String>, ImmutableSet<Int>>) {
        routeSearchDialogUseCase.showFilterOptions(options)
    }

    fun showEmpty() {
        routeSearchDialogUseCase.showEmpty()
    }

    fun showErrorCode(errorCode: ErrorCode) {
        routeSearchDialogUseCase.showErrorCode(errorCode)
    }

    fun showNoResults() {
        routeSearchDialogUseCase.showNoResults()
    }

    fun hideAppPromo() {
        routeSearchDialogUseCase.hideAppPromo()
    }

    fun showFavoriteRoute(favoriteRoute: FavoriteRoute, fromHistory: Boolean) {
        routeSearchDialogUseCase.showFavoriteRoute(favoriteRoute, fromHistory)
    }

    fun setProgress(value: Float) {
        mutableProgress.value = value
    }

    /**
     * Drops the search use case's cache once the view model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        searchRouteUseCase.clearCache()
    }

    // Cancels the running search before starting the next one.
    private fun launchSearchJob(
        showLoading: Boolean,
        block: suspend () -> List<FavoriteRoute>
    ) {
        // Set before the old job is cancelled. A cancelled job never reaches its own reset of the
        // flag, so the new job or the exception handler must end the loading.
        mutableLoading.value = showLoading
        job?.cancel()
        // A failing search is shown by exceptionHandler as an error dialog and leaves uiState
        // unchanged.
        job = viewModelScope.launch(exceptionHandler) {
            // The search, the state resolution and the emission all run on the background
            // dispatcher. The loading flag is reset only after withContext returns.
            withContext(dispatcher) {
                val response = block()
                // For example, a history listing that finds routes for a logged-in user calls
                // resolveState(routes, true, true), while a keyword search by a guest passes false
                // for both flags.
                val state = createAction.resolveState(response, showLoading, isLoggedIn)
                mutableUiState.emit(state)
            }
            mutableLoading.value = false
        }
    }

    /**
     * Several events carry the same payloads as the show methods: CitySelect matches
     * showFilterOptions, Route matches showFavoriteRoute, and AccountEvent matches
     * showValidationError.
     */
    sealed class UiEvent {
        object Clear : UiEvent()

        object Retry : UiEvent()

        object Dismiss : UiEvent()

        data class Error(val errorCode: ErrorCode) : UiEvent()

        data class AccountEvent(val event: ValidateAccountUseCase.ValidationState) : UiEvent()

        data class CitySelect(val options: Pair<ImmutableList<String>, ImmutableSet<Int>>) : UiEvent()

        data class Promotion(val popUp: PopUp) : UiEvent()

        data class Route(val favoriteRoute: FavoriteRoute, val fromHistory: Boolean) : UiEvent()

        object LoginRequired : UiEvent()

        object RatingFeedback : UiEvent()

        object CleanHistoryConfirm : UiEvent()
    }

    /**
     * Passes only isLoggedIn, so every other dependency takes its constructor default. The
     * unchecked cast holds only when modelClass is this class or one of its supertypes.
     */
    class Factory(private val isLoggedIn: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RouteSearchViewModel(isLoggedIn) as T
        }
    }
}
