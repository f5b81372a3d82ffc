package com.quatador.mobile.client.android.abu.bus.favorites

import app.account.ReloginFlow
import app.account.ValidateAccountUseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import app.coroutines.AppDispatchers
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate
import app.transit.favorites.FavoriteGroup
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import app.model.ArrivalStatus
import app.model.Stop
import app.bus.estimation2.EstimationFetcher
import kotlinx.coroutines.launch
import app.util3.postErrorIfFailed

/**
 * ViewModel for the favorites page. Uses ViewModel KTX Coroutine Scope for structured concurrency.
 *
 * @param pollingIntervalSeconds Estimates polling interval in seconds.
 */
class FavoritesViewModel(
    private val pollingIntervalSeconds: Int,
    private val repository: FavoritesRepository = FavoritesRepository(),
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io(),
    private val fetchStopEstimationPeriodicallyUseCase: EstimationFetcher = EstimationFetcher(),
    private val validateAccountUserCase: ValidateAccountUseCase = ValidateAccountUseCase()
) :
    ViewModel(),
    DefaultLifecycleObserver, ReloginFlow by validateAccountUserCase {
    companion object {
        private const val ARRIVING_TOLERANCE_MILLISEC = 800L
    }

    val accountValidation: LiveData<ValidateAccountUseCase.ValidationState>
        get() = validateAccountUserCase.state

    private var pollingJob: Job? = null
    private var estimationFlow: Flow<List<List<EstimationUpdate>>>? = null
    val groupsResult: LiveData<PreferenceResult<List<FavoritesActivity.FavoriteEntry>>> = repository.groups()

    private val estimationsByRouteKey: MutableMap<Int, MutableLiveData<List<EstimationUpdate>>> = mutableMapOf()
    private val mutableErrors: MutableLiveData<Throwable> = MutableLiveData()
    val errors: LiveData<Throwable> = mutableErrors
    private val mutablePages = MediatorLiveData<List<FavoritePage>>()
    val pages: LiveData<List<FavoritePage>> = mutablePages

    private val mutableStatus = MediatorLiveData<PreferenceStatus>()
    val status: LiveData<PreferenceStatus> = mutableStatus

    init {
        mutablePages.addSource(groupsResult) {
            // Only settled results rebuild the pages. Every later settled emission runs initialize
            // again, which replaces the pages, the estimation LiveData and the flow, and restarts
            // polling.
            if (it.status != PreferenceStatus.Loading && it.status != PreferenceStatus.NotLoadYet) {
                initialize(it.data)
            }
        }
        mutableStatus.addSource(groupsResult) {
            mutableStatus.value = it.status
        }
    }

    fun initialize(groups: List<FavoritesActivity.FavoriteEntry>) {
        viewModelScope.launch {
            val stopsPerGroups = ArrayList<List<Stop>>()
            // Old group entries are dropped so later updates cannot target LiveData of pages that
            // were replaced.
            estimationsByRouteKey.clear()

            mutablePages.value = groups.map { group ->
                val routeKeys = mutableSetOf<Int>()
                val stopEstimations = mutableListOf<EstimationUpdate>()
                val stops = ArrayList<Stop>()
                group.group.getFavorites().forEach {
                    // Invalid items are left out of both stops and stopEstimations, so the two
                    // lists stay aligned with each other.
                    if (!it.valid) return@forEach
                    val stop = it.stop
                    stops += stop
                    val status = ArrivalStatus.Loading
                    // Each stop starts with a Loading placeholder stamped updatedAt = 0, so the
                    // page shows every stop before the first poll returns.
                    stopEstimations += EstimationUpdate(
                        Estimation(stop, status, null),
                        0L,
                        0L,
                        EstimationUpdate.UpdateReason.NewEstimation
                    )
                    routeKeys.add(stop.routeKey)
                }
                stopsPerGroups.add(stops)
                val data = MutableLiveData<List<EstimationUpdate>>()
                data.value = stopEstimations
                // Registering the LiveData under the group id is what lets activatePooling push
                // updates into this page.
                estimationsByRouteKey[group.group.id] = data
                FavoritePage(group.name, group.group, routeKeys, data)
            }

            estimationFlow = fetchStopEstimationPeriodicallyUseCase.estimationsForStops(
                stopsPerGroups,
                pollingIntervalSeconds * 1000L,
                ARRIVING_TOLERANCE_MILLISEC
            )
            activatePooling()
        }
    }

    fun reloadData() {
        viewModelScope.launch {
            val resultBundled = repository.reloadData()
            resultBundled.postErrorIfFailed(mutableErrors)
        }
    }

    fun removeGroups(
        groupIds: IntArray,
        callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit
    ) {
        viewModelScope.launch {
            // Repository work runs on ioDispatcher. The callback runs after withContext returns,
            // back in the launching coroutine's context.
            val result = withContext(ioDispatcher) {
                repository.removeGroups(groupIds)
            }
            callback(result)
        }
    }

    fun removeStops(
        stopList: List<Stop>,
        groupId: Int,
        callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit
    ) {
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                repository.removeStops(stopList, groupId)
            }
            callback(result)
        }
    }

    fun renameGroup(
        groupId: Int,
        name: String,
        callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit
    ) {
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                repository.renameGroup(groupId, name)
            }
            callback(result)
        }
    }

    fun reorderGroups(
        items: IntArray,
        callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit
    ) {
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) { repository.reorderGroups(items) }
            callback(result)
        }
    }

    fun reorderStops(
        groupId: Int,
        items: IntArray,
        callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit
    ) {
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) { repository.reorderStops(groupId, items) }
            callback(result)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        activatePooling()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Polling stops while the owner is stopped. estimationFlow is kept, so onStart can resume
        // collecting without rebuilding the pages.
        pollingJob?.cancel()
        pollingJob = null
    }

    private fun activatePooling() {
        // Until initialize has built a flow there is nothing to poll, so onStart before the first
        // load does nothing.
        val flow = estimationFlow ?: return
        // Cancelling first keeps a single collector; initialize and onStart both call this, so
        // without it repeated calls would stack up collectors writing to the same LiveData.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            flow.collect { stopEstimations ->
                val pages = mutablePages.value ?: return@collect
                pages.forEachIndexed { index, page ->
                    if (estimationsByRouteKey.containsKey(page.group.id)) {
                        // Only pages that already show estimations get updated.
                        if (page.estimationStops.value.isNullOrEmpty()) return@forEachIndexed
                        // The outer list index matches the page index because stopsPerGroups is
                        // filled in the same order as groups.map builds the pages. The range check
                        // drops pages for which the flow sent no list.
                        if (index in 0 until stopEstimations.size) {
                            estimationsByRouteKey[page.group.id]?.value =
                                stopEstimations[index].toList()
                        }
                    }
                }
            }
        }
    }

    class FavoritesViewModelFactory(private val pageId: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoritesViewModel(
            pageId
        ) as T
    }

    data class FavoritePage(
        val pageTitle: String,
        val group: FavoriteGroup,
        val routeKeys: Set<Int>,
        val estimationStops: LiveData<List<EstimationUpdate>>
    )
}
