/*
 * Holds one nullable UI event in a StateFlow that the search screen observes. Each show method
 * replaces the current event, so only the latest one remains until clearState resets it to null.
 * Account and promotion events are published only for non-null input. The other methods set their
 * event unconditionally.
 */
package app.search

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet

import app.account.ValidateAccountUseCase
import app.model.FavoriteRoute
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.transit.bus.search.RouteSearchViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SearchViewModel(
    private val showAppPromoUseCase: AppPromoUseCase = AppPromoUseCase()
) {

    private val _state =
            MutableStateFlow<RouteSearchViewModel.UiEvent?>(null)

    val state: StateFlow<RouteSearchViewModel.UiEvent?> =
        _state.asStateFlow()

    /* STATE RESET */

    fun clearState() {
        _state.value = null
    }

    /* ACCOUNT */

    fun showLoadError(
        state: ValidateAccountUseCase.ValidationState?
    ) {
        // A null validation state leaves the current event untouched.
        if (state != null) {
            _state.value =
                RouteSearchViewModel.UiEvent.AccountEvent(state)
        }
    }

    /* PROMOTIONS */

    fun showAppPromo() {
        val popup = showAppPromoUseCase.getAppPromo()
        // When no promotion applies, nothing is emitted and any existing event stays.
        if (popup != null) {
            _state.value =
                RouteSearchViewModel.UiEvent.Promotion(popup)
        }
    }

    fun hideAppPromo() {
        // Clear is a distinct event, not the null that clearState sets.
        _state.value =
            RouteSearchViewModel.UiEvent.Clear
    }

    /* FILTER */

    fun showFilterOptions(
        options: Pair<
                ImmutableList<String>,
                ImmutableSet<Int>
                >
    ) {
        _state.value =
            RouteSearchViewModel.UiEvent.CitySelect(options)
    }

    /* ROUTE EVENTS */

    fun showEmpty() {
        _state.value =
            RouteSearchViewModel.UiEvent.Dismiss
    }

    fun showErrorCode(errorCode: ErrorCode) {
        _state.value =
            RouteSearchViewModel.UiEvent.Error(errorCode)
    }

    fun showNoResults() {
        _state.value =
            RouteSearchViewModel.UiEvent.Retry
    }

    /* ROUTE UPDATE */

    fun showFavoriteRoute(
        favoriteRoute: FavoriteRoute,
        isFavorite: Boolean
    ) {
        _state.value =
            RouteSearchViewModel.UiEvent
                .Route(favoriteRoute, isFavorite)
    }
}
