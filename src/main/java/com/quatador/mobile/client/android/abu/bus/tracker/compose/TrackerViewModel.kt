package com.quatador.mobile.client.android.abu.bus.tracker.compose

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.account.validateAccount
import app.account.ReloginFlow
import app.account.ValidateAccountUseCase
import app.bus.estimation.TransformBusEstimationUseCase
import kotlinx.coroutines.launch as launchJob
import app.coroutines.AppDispatchers
import app.logging.AppLogger
import app.nav.ScreenRoute
import app.promotion.PromotionResolver
import app.tracker.TrackerRepository
import app.tracker.ui.TrackerModel
import ads.AdConfig.AdScenario
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView as BusAdView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import promo.popup.PopUp
import promo.popup.PopUpManager

class TrackerViewModel(
    private val pollingIntervalSeconds: Long,
    private val fetchEstimationUseCase: TransformBusEstimationUseCase = TransformBusEstimationUseCase(),
    private val validateAccountUseCase: ValidateAccountUseCase = ValidateAccountUseCase(),
    private val showAppPromoUseCase: PromotionResolver = PromotionResolver(),
    private val repository: TrackerRepository = TrackerRepository(),
    var adLoader: BusAdViewFactory? = null
) : ViewModel(), ReloginFlow by validateAccountUseCase {

    sealed class UiEvent {
        object Reload : UiEvent()
        object Loading : UiEvent()
        data class Error(val error: Throwable) : UiEvent()
        data class Promotion(val popup: PopUp) : UiEvent()
        data class Function(val model: TrackerModel) : UiEvent()
        data class Edit(val model: TrackerModel) : UiEvent()
        object Dismiss : UiEvent()
        data class AccountEvent(val event: ValidateAccountUseCase.ValidationState) :
            UiEvent()
    }

    private var pollingJob: Job? = null
    private val ioDispatcher = AppDispatchers.io
    /**
     * This logs uncaught exceptions from coroutines that carry this handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        AppLogger.errorThrowable(TAG, exception)
    }

    private val _busGroupId = MutableLiveData<Int?>()
    val busGroupId: LiveData<Int?> = _busGroupId

    private val _error = MutableLiveData<Throwable?>()
    val error: LiveData<Throwable?> = _error

    private val _uiEvent = MutableLiveData<UiEvent?>(null)
    private val sourceEvent = MediatorLiveData<UiEvent?>().apply {
        // This mirrors _uiEvent, so clearUiEvent and every direct assignment also reach uiEvent
        // observers.
        addSource(_uiEvent) { value = _uiEvent.value }
        addSource(validateAccountUseCase.state) { state ->
            // A completed account event is cleared once the validation state resets
            if (value is UiEvent.AccountEvent &&
                (value as UiEvent.AccountEvent).event == ValidateAccountUseCase.ValidationState.Completed &&
                state == null
            ) {
                value = null
                return@addSource
            }
            // A null validation state with any other current event leaves that event unchanged.
            state?.let {
                value = UiEvent.AccountEvent(it)
            }
        }
    }
    val uiEvent: LiveData<UiEvent?> = sourceEvent

    /**
     * The manager is created on the first showPromo call.
     */
    private val promoPopup: PopUpManager by lazy {
        PopUpManager.createWithPrompt()
    }

    private val _trackers = MediatorLiveData<List<TrackerModel>>()
    val trackers: MutableLiveData<List<TrackerModel>> = _trackers

    private val _adView = MutableLiveData<BusAdView?>()
    val adView: LiveData<BusAdView?> = _adView

    init {
        _trackers.value = emptyList()
        _trackers.addSource(repository.groupsLiveData) { loadStatus ->
            if (loadStatus.status != PreferenceStatus.Loaded) {
                // The job is kept, cancelled, so the load below knows that polling is on.
                pollingJob?.cancel()
                _trackers.value = emptyList()
                return@addSource
            }
            // Previous trackers are indexed by license plate so a reloaded group keeps each
            // matching tracker's other fields and only refreshes plate, alias and remote id.
            // Plates that are no longer in the group are dropped.
            val prevTrackerMap = _trackers.value?.associateBy { it.busId } ?: emptyMap()
            // Only the first group is used. If data is null or empty, the list and group id keep
            // their previous values, but polling, if on, is still restarted.
            loadStatus.data?.firstOrNull()?.let {
                _trackers.value = it.buses.orEmpty().map { bus ->
                    val tracker = prevTrackerMap[bus.licensePlate]
                    tracker?.copy(
                        busId = bus.licensePlate,
                        alias = bus.alias,
                        remoteBusId = bus.id
                    ) ?: TrackerModel(
                        busId = bus.licensePlate,
                        alias = bus.alias,
                        remoteBusId = bus.id
                    )
                }
                // A null id leaves the last known group id in place. The id is never set back to
                // null here.
                it.id?.let { id -> _busGroupId.value = id }
            }
            // Polling is restarted because transformTrackers receives a snapshot of the list taken
            // at launch. Without a restart, the running flow would keep writing the old bus set
            // back into _trackers. Polling is on from activatePolling in onResume until
            // cancelPolling in onPause; a list loaded while paused is polled from onResume.
            if (pollingJob != null) {
                cancelPolling()
                activatePolling()
            }
        }
    }

    fun activatePolling() {
        // The previous job is cancelled first so that only one collector writes to _trackers.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launchJob {
            fetchEstimationUseCase.transformTrackers(
                _trackers.value ?: emptyList(),
                pollingIntervalSeconds * 1000
            ).collect {
                _trackers.value = it
            }
        }
    }

    fun cancelPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    override fun onCleared() {
        super.onCleared()
        // The ViewModel owns the ad view, so it is destroyed here before the reference is dropped.
        _adView.value?.destroy()
        _adView.value = null
    }

    fun clearUiEvent() {
        _uiEvent.value = null
    }

    fun loadAd(adScenario: AdScenario, width: Int, height: Int) {
        viewModelScope.launch {
            // A missing adLoader or a failed creation both leave the ad view null.
            val oldAdView = _adView.value
            _adView.value = try {
                adLoader?.create(0, minHeightDp = height, maxWidthDp = width)
            } catch (ex: Exception) {
                null
            }
            oldAdView?.destroy()
        }
    }

    fun handleError(error: Throwable) {
        // An auth failure starts account validation instead of emitting an Error event.
        if ((error as? PreferenceException)?.error?.isAuthFail == true) {
            validateAccount()
        } else {
            _uiEvent.value = UiEvent.Error(error)
        }
    }

    fun showPromo() {
        // The previous event is cleared first, so when no popup applies, uiEvent ends up null
        // rather than repeating an older event.
        _uiEvent.value = null
        showAppPromoUseCase.applyPromotions(ScreenRoute.Tracker, promoPopup)?.let {
            _uiEvent.value = UiEvent.Promotion(it)
        }
    }

    /**
     * Emits [UiEvent.Dismiss] once the bus group is ready.
     */
    fun dismiss(): Result<Unit> {
        // Dismiss is only emitted after a group id has been received from the repository.
        if (_busGroupId.value != null) {
            _uiEvent.value = UiEvent.Dismiss
            return Result.success(Unit)
        } else {
            return Result.failure(IllegalStateException("bus group not ready"))
        }
    }

    /**
     * Initiates editing of the bus associated with the given tracker.
     *
     * @param tracker The tracker model for which bus editing is requested.
     */
    fun editBus(tracker: TrackerModel) {
        _uiEvent.value = UiEvent.Edit(tracker)
    }

    /**
     * Function to show the function menu for a specific tracker.
     *
     * @param tracker The tracker model for which the function menu should be displayed.
     *
     */
    fun showFunctionMenu(tracker: TrackerModel) {
        _uiEvent.value = UiEvent.Function(tracker)
    }

    /**
     * Emits [UiEvent.Reload] once the bus group is ready.
     */
    fun requestReload(): Result<Unit> {
        if (_busGroupId.value != null) {
            _uiEvent.value = UiEvent.Reload
            return Result.success(Unit)
        } else {
            return Result.failure(IllegalStateException("bus group not ready"))
        }
    }

    fun reload() {
        viewModelScope.launch(exceptionHandler) {
            // On success exceptionOrNull yields null, which clears any earlier error.
            _error.value = withContext(ioDispatcher) {
                repository.reload()
            }.exceptionOrNull()
            (_error.value as? PreferenceException)?.let { e ->
                if (e.error?.isAuthFail == true) {
                    this@TrackerViewModel.validateAccount()
                }
            }
        }
    }

    companion object {
        private val TAG = TrackerViewModel::class.java.canonicalName
    }

    /**
     * Removes a bus line from the tracking list.
     *
     * @param licensePlate The license plate of the bus to remove.
     * @return Result<List<BusGroup?>> A result containing the updated list of bus groups on success,
     *                                    or an error if the bus group ID is not available or the removal fails.
     */
    suspend fun removeBus(
        licensePlate: String,
        routeId: String,
        direction: Int?
    ): Result<List<RemoteBusGroup.BusGroup?>> {
        // Without a group id, no repository call is made and a failure is returned.
        return _busGroupId.value?.let { id ->
            val item = RemoteBusGroup.BusGroup.Bus(licensePlate, routeId, direction)
            withContext(ioDispatcher + exceptionHandler) {
                repository.removeItem(item, id)
            }
        } ?: Result.failure(IllegalStateException("bus group not ready"))
    }

    suspend fun reorderBus(lastItemIndexList: IntArray): Result<List<RemoteBusGroup.BusGroup?>> {
        // The block runs with viewModelScope's dispatcher and Job, so it is cancelled when the
        // ViewModel is cleared.
        return withContext(viewModelScope.coroutineContext + exceptionHandler) {
            _busGroupId.value?.let { id ->
                try {
                    withContext(ioDispatcher) {
                        repository.reorderGroupItem(lastItemIndexList, id)
                    }
                } catch (e: Exception) {
                    Result.failure(e)
                }
            } ?: Result.failure(IllegalStateException("bus group not ready"))
        }
    }

    /**
     * Adds a bus line to the tracking list.
     *
     * @param licensePlate The license plate of the bus to add.
     * @return Result<List<BusGroup?>> A result containing the bus group or an error if the bus group ID is not available or the addition fails.
     */
    suspend fun addBus(
        licensePlate: String,
        routeId: String
    ): Result<List<RemoteBusGroup.BusGroup?>> {
        return withContext(viewModelScope.coroutineContext + exceptionHandler) {
            _busGroupId.value?.let { id ->
                withContext(ioDispatcher) {
                    // The added bus carries no direction, unlike the one built in removeBus.
                    val item = RemoteBusGroup.BusGroup.Bus(licensePlate, routeId)
                    repository.addItem(item, id)
                }
            } ?: Result.failure(IllegalStateException("bus group not ready"))
        }
    }

    /**
     * Emits [UiEvent.Loading].
     */
    fun dismissEdit() {
        _uiEvent.value = UiEvent.Loading
    }

    /**
     * Updates a bus line in the tracking list.
     *
     * @param removedItem The bus item to be removed from the tracking list.
     * @param item The updated bus item to be added to the tracking list.
     * @return Result<List<BusGroup?>> A result containing the updated bus group or an error if the bus group ID is not available or the update fails.
     */
    suspend fun updateBus(
        removedItem: RemoteBusGroup.BusGroup.Bus,
        item: RemoteBusGroup.BusGroup.Bus
    ): Result<List<RemoteBusGroup.BusGroup?>> {
        return withContext(viewModelScope.coroutineContext + exceptionHandler) {
            _busGroupId.value?.let { id ->
                withContext(ioDispatcher) {
                    repository.updateItem(removedItem, item, id)
                }
            } ?: Result.failure(IllegalStateException("bus group not ready"))
        }
    }

    class ViewModelFactory(
        private val pollingIntervalSeconds: Long,
        private val adLoader: BusAdViewFactory?
    ) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only the interval and ad loader are supplied, so the other dependencies use their
            // default instances.
            return TrackerViewModel(
                pollingIntervalSeconds,
                adLoader = adLoader
            ) as T
        }
    }
}
