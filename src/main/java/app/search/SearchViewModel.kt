package app.search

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

    /**
     * Holds one pending view event at a time. Each setter replaces whatever was there, and null
     * means none.
     */
    private val _state =
            MutableStateFlow<RouteSearchViewModel.ViewEvent?>(null)

    val state: StateFlow<RouteSearchViewModel.ViewEvent?> =
        _state.asStateFlow()

    /* STATE RESET */

    fun clearState() {
        // Going back to null lets an equal event be emitted again later, since a StateFlow skips
        // values equal to its current one.
        _state.value = null
    }

    /* ACCOUNT */

    fun showLoadError(
        state: ValidateAccountUseCase.ValidationState?
    ) {
        // A null validation state leaves the current event as it is rather than clearing it.
        if (state != null) {
            _state.value =
                RouteSearchViewModel.ViewEvent.AccountEvent(state)
        }
    }

    /* PROMOTIONS */

    fun showAppPromo() {
        val popup = showAppPromoUseCase.getAppPromo()
        // With no promo to show, the previous event stays in place.
        if (popup != null) {
            _state.value =
                RouteSearchViewModel.ViewEvent.PromotionEvent(popup)
        }
    }

    fun hideAppPromo() {
        _state.value =
            RouteSearchViewModel.ViewEvent.ResetEvent
    }

    /* FILTER */

    fun showFilterOptions(
        options: Pair<
                Yf.c_2<String>,
                Yf.e_2<Int>
                >
    ) {
        _state.value =
            RouteSearchViewModel.ViewEvent.CitySelectEvent(options)
    }

    /* ROUTE EVENTS */

    fun showEmpty() {
        _state.value =
            RouteSearchViewModel.ViewEvent.DismissEvent
    }

    fun showErrorCode(errorCode: ErrorCode) {
        _state.value =
            RouteSearchViewModel.ViewEvent.ErrorEvent(errorCode)
    }

    fun showNoResults() {
        _state.value =
            RouteSearchViewModel.ViewEvent.RetryEvent
    }

    /* ROUTE UPDATE */

    fun showFavoriteRoute(
        favoriteRoute: FavoriteRoute,
        isFavorite: Boolean
    ) {
        _state.value =
            RouteSearchViewModel.ViewEvent
                .RouteEvent(favoriteRoute, isFavorite)
    }
}
