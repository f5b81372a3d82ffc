/*
 * A ViewModel that loads the stops passing a given location, then streams repeated arrival
 * estimations for them into LiveData, starting on lifecycle start and cancelling on stop.
 * getPassByStops fills the shared stops list and starts fetching. startFetch turns the estimation
 * flow into one list per tick, reorders it by StopSorter's indices when the sorter has stops, and
 * processStops publishes each tick. sortStopsByTime asks StopSorter to reorder the list on screen
 * and publishes the result as a Reorder update. Dialogs, including errors from coroutines launched
 * with the error handler, go through the dialog holder.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.coroutines.AppDispatchers

import app.estimation2.EstimationUpdate

import app.bus.estimation2.EstimationFetcher

import app.model.ArrivalStatus
import app.model.Stop

import app.promotion2.PassPromotionProvider

import kotlinx.coroutines.launch as launchJob

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import passby.PassByRepository
import passby.StopSorter

class PassByViewModel(
    private val locale: String,
    private val refreshSeconds: Int,
    private val repository: PassByRepository = PassByRepository(),
    private val useCase: EstimationFetcher = EstimationFetcher(),
    private val showAppPromoUseCase: PassPromotionProvider = PassPromotionProvider(),
    private val dialogController: PassByDialogHolder = PassByDialogHolder()
) : ViewModel(), DefaultLifecycleObserver {

    private val dispatcher = AppDispatchers.main()
    private val errorHandler = CoroutineErrorHandler()

    private val _uiState             = MutableLiveData<UIData>()
    /**
     * Starts false. processStops sets it to true the first time a tick has no stop in Loading
     * status, and no code here sets it back.
     */
    private val _loading             = MutableLiveData<Boolean>(false)

    private val stopSorter    = StopSorter()
    /**
     * Written by getPassByStops and read by startFetch. It stays empty until the repository
     * returns, so a refresh before that fetches for no stops.
     */
    private var stops         = emptyList<Stop>()

    /**
     * Only one fetch runs at a time, because startFetch cancels this job before replacing it.
     */
    private var fetchJob: Job?      = null
    private var sortJob: Job?       = null

    val dialogFlow = dialogController.dialog

    data class UIData(
        val reason: UpdateReason,
        val stops: List<EstimationUpdate>
    ) {
        enum class UpdateReason {
            Reorder, Tick
        }
    }

    val uiState: LiveData<UIData>   get() = _uiState
    val loading: LiveData<Boolean>  get() = _loading

    //#region public methods

    fun getPassByStops(lat: Double, lon: Double, name: String) {
        viewModelScope.launch(errorHandler) {
            stops = withContext(dispatcher) {
                // The repository takes longitude before latitude.
                repository.getPassByStops(lon, lat, name, locale)
            }
            // This runs after the assignment, so the new fetch covers the stops just loaded.
            startFetch()
        }
    }

    suspend fun addStopsToNewGroup(stops: List<Stop>, name: String?): Result<Unit> {
        return try {
            val result = withContext(dispatcher) {
                repository.addStopsToNewGroup(stops, name.orEmpty())
            }
            // The repository's success value is dropped. Its failure, and any exception thrown by
            // the call, comes back as Result.failure instead of being thrown.
            result.fold({ Result.success(Unit) }, { Result.failure(it) })
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun stopFetching() {
        cancelFetch()
    }

    fun showDialog(newDialog: PassByDialogHolder.DialogState) {
        dialogController.setDialog(newDialog)
    }

    fun dismissDialog() {
        dialogController.setDialog(PassByDialogHolder.DialogState.Dismissed)
    }

    fun showAppPromo() {
        showAppPromoUseCase.passPromotion?.let { popUp ->
            dialogController.setDialog(PassByDialogHolder.DialogState.AppPromo(popUp))
        }
    }

    fun sortStopsByTime() {
        // Cancelling first keeps an older, slower sort from publishing after a newer one.
        sortJob?.cancel()
        sortJob = viewModelScope.launch(dispatcher + errorHandler) {
            // Sorts a copy of the list on screen, which is empty if no tick has arrived yet.
            val stops = (_uiState.value?.stops ?: emptyList()).toMutableList()
            val sortedStops = withContext(AppDispatchers.io()) {
                stopSorter.updateStops(stops)
            }
            _uiState.value = UIData(UIData.UpdateReason.Reorder, sortedStops)
        }
    }

    //#endregion public methods

    //#region lifecycle methods

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        refresh()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Cancels the estimation stream while the owner is stopped. onStart restarts it through
        // refresh.
        stopFetching()
    }

    fun refresh() {
        startFetch()
    }

    //#endregion lifecycle methods

    //#region private methods

    private fun cancelFetch() {
        fetchJob?.cancel()
        fetchJob = null
    }

    private fun startFetch() {
        fetchJob?.cancel()
        // The stops go in as one group, so mapStops reads group 0. The timeout comes from the
        // refresh period, for example 30 seconds gives 30000 ms.
        val estimations = useCase.estimationsForStops(
            stops = listOf(stops),
            timeoutMillis = refreshSeconds * 1000L,
            interval = 200L
        )
        fetchJob = viewModelScope.launchJob {
            estimations.mapStops()
                .flowOn(AppDispatchers.io())
                .collect { stops -> processStops(stops) }
        }
    }

    // Publishes every tick; the loading flag is set once no stop is still loading.
    private suspend fun processStops(stops: List<EstimationUpdate>) {
        _uiState.value = UIData(UIData.UpdateReason.Tick, stops)
        if (_loading.value != true) {
            // Returning here leaves the flag false while any stop is still loading, though the
            // tick was already published above.
            if (stops.any { it.estimation.status == ArrivalStatus.Loading }) return
            _loading.value = true
        }
    }

    private fun Flow<List<List<EstimationUpdate>>>.mapStops(): Flow<List<EstimationUpdate>> {
        // Stops with no sorter index get Int.MAX_VALUE and go last in their original order,
        // because sortedWith is stable. For example, indices A→1, B→none, C→0 give C, A, B.
        return this.map { updates ->
                updates.getOrNull(0) ?: emptyList()
            }
            .map { stops ->
                if (stopSorter.hasStops()) stops.sortedWith(Comparator { left, right ->
                        val leftIndex = stopSorter.indexOf(left.estimation.stop) ?: Int.MAX_VALUE
                        val rightIndex = stopSorter.indexOf(right.estimation.stop) ?: Int.MAX_VALUE
                        leftIndex.compareTo(rightIndex)
                    }) else stops
            }
    }

    //#endregion private methods

    // Shows coroutine errors in the error dialog.
    private inner class CoroutineErrorHandler:
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Any uncaught failure in a coroutine launched with this handler replaces the current
            // dialog with an Error state.
            dialogController.setDialog(PassByDialogHolder.DialogState.Error(exception))
        }
    }

    class Factory(private val isChinese: Boolean, private val refreshSeconds: Int): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so the cast only holds when PassByViewModel is the class
            // requested. isChinese picks the "zh" locale, and otherwise "en" is used.
            @Suppress("UNCHECKED_CAST")
            return PassByViewModel(if (isChinese) "zh" else "en", refreshSeconds) as T
        }
    }
}
