/*
 * Holds the state for checking a stop's time: an estimate flow fetched through EstimationFetcher
 * and bound to viewModelScope, plus a selected action that the screen sets and clears. The nested
 * factory passes in the stop and ids and uses the default fetcher.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.estimation2.EstimationUpdate
import app.bus.estimation2.EstimationFetcher
import app.bus.estimation2.stateIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import app.model.Stop

class StopTimeCheckViewModel(
    stop: Stop?,
    stopId: Long,
    routeId: Long,
    fetchStopEstimationPeriodicallyUseCase: EstimationFetcher = EstimationFetcher()
) : ViewModel() {

    enum class StopTimeAction {
        SpeakerOption
    }

    class StopTimeCheckViewModelFactory(
        private val stopId: Long,
        private val routeId: Long,
        private val stop: Stop?
    ) :
        ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds this view model with the default fetcher; the
            // factory takes stopId, routeId, stop but passes them in constructor order.
            return StopTimeCheckViewModel(stop, stopId, routeId) as T
        }
    }

    /**
     * Null means no action is selected; only the two methods below change it.
     */
    private val selectedOption = MutableStateFlow<StopTimeAction?>(null)

    val optionState = selectedOption.asStateFlow()

    // First estimate of the first stop, or null when there is none.
    val stopEstimates: StateFlow<EstimationUpdate?> = fetchStopEstimationPeriodicallyUseCase.estimationsForStops(
        listOfNotNull(stop?.let { listOf(it) }),
        stopId,
        routeId
    ).map { estimates -> estimates.getOrNull(0)?.getOrNull(0) }
        .stateIn(viewModelScope, null)

    fun clearSelectedOption() {
        selectedOption.value = null
    }

    fun selectSpeakerOption() {
        selectedOption.value = StopTimeAction.SpeakerOption
    }
}
