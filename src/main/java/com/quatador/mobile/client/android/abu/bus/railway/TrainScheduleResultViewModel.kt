/*
 * Runs a train timetable search between two stations and turns the results into filtered tabs,
 * each of which can carry a banner ad, exposed through LiveData. search derives a time window from
 * the chosen time and option, formats its ends as date-time strings and passes them to
 * startSearch. startSearch fetches the schedule and one ad per filter concurrently, then stores a
 * SearchState.Result. After each result, a refresh job collects delay data, rewrites each train's
 * delayMinutes and rebuilds the tabs, reusing the ads already fetched. uiState maps the private
 * searchState to Loading or Result, so the UI only ever sees tabs.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import ads.AdConfig
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import kotlinx.coroutines.launch as launchJob
import app.coroutines.AppDispatchers
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import app.bus.api.NetworkStatus
import resources.R
import app.train.TrainSearchCondition
import app.train.TrainSearchOption
import app.railway.result.SortOrder
import train.search.TrainSearchResult
import app.railway.schedule.FetchDelayedTrainUseCase
import app.railway.schedule.FetchFullTrainScheduleUseCase
import app.railway.schedule.TrainStateUseCase
import app.railway.schedule.TrainTimeWindowUseCase
import java.text.SimpleDateFormat

class TrainScheduleResultViewModel(
    private val fetchFullTrainScheduleUseCase: FetchFullTrainScheduleUseCase = FetchFullTrainScheduleUseCase(),
    private val fetchDelayedTrainUseCase: FetchDelayedTrainUseCase = FetchDelayedTrainUseCase(),
    private val updateTimeInterval: TrainTimeWindowUseCase = TrainTimeWindowUseCase(),
    private val updateTrainState: TrainStateUseCase = TrainStateUseCase(),
    var adViewFactory: BusAdViewFactory,
    private val connectivity: NetworkStatus = NetworkStatus.create()
) : ViewModel() {

    /**
     * One tab per filter; result is Empty when the network was reported unavailable at the moment
     * the tabs were built.
     */
    data class TrainTab(
        val titleRes: Int,
        val result: TabResult
    ) {
        data class TrainData(
            val train: TrainSearchResult,
            val state: SortOrder
        )

        sealed class TabResult {
            data class Trains(
                val trains: ImmutableList<TrainData>,
                val ad: TrainAd?
            ) : TabResult()

            object Empty : TabResult()
        }

        data class TrainAd(val adView: AdBannerView)
    }

    sealed class ViewState {
        object Loading : ViewState()
        data class Result(
            val trainTabs: ImmutableList<TrainTab>
        ) : ViewState()
    }

    /**
     * Keeps the unfiltered train list, the search condition and the clock time, so a delay refresh
     * can rebuild the tabs without fetching the schedule again.
     */
    private sealed class SearchState {
        object Idle : SearchState()
        data class Result(
            val allTrains: ImmutableList<TrainSearchResult>,
            val trainTabs: ImmutableList<TrainTab>,
            val searchCondition: TrainSearchCondition,
            val currentTimeMillis: Long
        ) : SearchState()
    }

    class ViewModelFactory(
        private val fetchFullTrainScheduleUseCase: FetchFullTrainScheduleUseCase = FetchFullTrainScheduleUseCase(),
        private val fetchDelayedTrainUseCase: FetchDelayedTrainUseCase = FetchDelayedTrainUseCase(),
        private val updateTimeInterval: TrainTimeWindowUseCase = TrainTimeWindowUseCase(),
        private val updateTrainState: TrainStateUseCase = TrainStateUseCase(),
        private val adViewFactory: BusAdViewFactory,
        private val connectivity: NetworkStatus = NetworkStatus.create()
    ) : ViewModelProvider.Factory {

        /**
         * Ignores modelClass and always builds TrainScheduleResultViewModel cast to T, so this
         * factory must only be asked for this view model.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TrainScheduleResultViewModel(fetchFullTrainScheduleUseCase, fetchDelayedTrainUseCase, updateTimeInterval, updateTrainState, adViewFactory, connectivity) as T
        }
    }

    /**
     * key is the string that getFilterLabel returns for a tab index.
     */
    private enum class TrainFilter(val titleRes: Int, val key: String) {
        All(R.string.action_all, "all"),
        Reserved(R.string.action_reserved, "reservedseat"),
        LocalTrain(R.string.action_local_train, "localtrain"),
        Handicap(R.string.action_handicap, "handicaptrain");
    }

    /**
     * The running delay-refresh collection; cancelUpdates cancels it and clears the reference.
     */
    private var updateJob: Job? = null

    private val searchState = MutableLiveData<SearchState>(SearchState.Idle)
    /**
     * Emits Loading until the first search stores a result.
     */
    val uiState = searchState.map { toUiState(it) }

    private val mutableLoading = MutableLiveData(false)
    val loading: LiveData<Boolean>
        get() = mutableLoading

    fun search(startStationId: String, endStationId: String, setTimeMillis: Long, option: TrainSearchOption, queryTimeMillis: Long, screenType: AdConfig.Placement, maxAdSlotWidth: Int, pageSize: Int) {
        val interval = updateTimeInterval.computeRange(setTimeMillis, option)
        // The XXX pattern writes the zone offset in the form +08:00, or Z for UTC.
        val lowerTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(interval.startMillis)
        val upperTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(interval.endMillis)
        startSearch(startStationId, endStationId, lowerTime, upperTime, option, setTimeMillis, queryTimeMillis, screenType, maxAdSlotWidth, pageSize)
    }

    private fun startSearch(fromStationId: String, toStationId: String, fromDatetime: String, toDatetime: String, searchOption: TrainSearchOption, departureTime: Long, currentTimeMillis: Long, adScenario: AdConfig.Placement, adPlacementId: Int, modulePosition: Int) {
        val searchCondition = TrainSearchCondition(fromStationId, toStationId, fromDatetime, toDatetime, searchOption, departureTime)
        viewModelScope.launchJob {
            // The schedule fetch and the ad requests below run concurrently. No network or any
            // exception yields an empty list, so a result is still stored.
            val fullTrainsDeferred = async {
                if (!connectivity.isNetworkAvailable()) { return@async emptyList() }
                try { fetchFullTrainScheduleUseCase.fetch(searchCondition) } catch (e: Exception) { emptyList() }
            }
            // One ad request per filter tab
            val adViewDeferredList = TRAIN_FILTERS.map {
                async {
                    // A failed ad creation becomes null, and that slot gets no ad.
                    try { adViewFactory.create(0) } catch (e: Exception) { null }
                }
            }
            val trains = fullTrainsDeferred.await().toImmutableList()
            // Network is checked again after the fetch; if it is now unavailable, every tab
            // becomes Empty even when trains arrived.
            val isNetworkAvailable = connectivity.isNetworkAvailable()
            val ads = arrayListOf<TrainTab.TrainAd>()
            for (deferred in adViewDeferredList) {
                val adView = deferred.await()
                // Nulls are dropped, so ads shift toward the first tabs. For example, if the
                // second of four requests fails, All, Reserved and LocalTrain get ads and Handicap
                // gets none.
                if (adView != null) { ads.add(TrainTab.TrainAd(adView)) }
            }
            val trainTabs = toTabs(trains, searchCondition, isNetworkAvailable, currentTimeMillis, ads)
            searchState.value = SearchState.Result(trains, trainTabs.toImmutableList(), searchCondition, currentTimeMillis)
            // Cancelling first lets the refresh start against the new result; passing null makes
            // it use this search's currentTimeMillis.
            cancelUpdates()
            updateDelayInfo(null)
        }
    }

    private suspend fun toTabs(trains: List<TrainSearchResult>, searchCondition: TrainSearchCondition, isNetworkAvailable: Boolean, currentTimeMillis: Long, ads: List<TrainTab.TrainAd>?): ImmutableList<TrainTab> {
        // A deque copy lets removeFirstOrNull hand each ad to at most one tab, in TRAIN_FILTERS
        // order; with null ads every tab's ad is null.
        val adViews = ads?.let { ArrayDeque(it) }
        return TRAIN_FILTERS.map { filter ->
            val filteredTrainItems = trains.filter {
                // The when covers every TrainFilter value, so adding a filter requires a branch
                // here.
                when (filter) {
                    TrainFilter.All -> true
                    TrainFilter.Reserved -> it.isExpress()
                    TrainFilter.LocalTrain -> it.isLocalTrain()
                    TrainFilter.Handicap -> it.isWheelChair()
                }
            }
            TrainTab(
                filter.titleRes,
                if (isNetworkAvailable) TrainTab.TabResult.Trains(
                    updateTrainState.fetchTrainStates(filteredTrainItems, searchCondition.searchOption, searchCondition.userSetTimeMillis, currentTimeMillis),
                    adViews?.removeFirstOrNull()
                )
                else TrainTab.TabResult.Empty
            )
        }.toImmutableList()
    }

    private fun updateDelayInfo(currentTimeMillis: Long?) {
        // Keep a running update instead of restarting it
        if (updateJob?.isActive == true) { return }
        updateJob?.cancel()
        // Nothing to refresh before the first search result exists.
        val state = searchState.value as? SearchState.Result ?: return
        val trains = state.allTrains
        val currentTimeMillis = currentTimeMillis ?: state.currentTimeMillis
        if (trains.isEmpty()) { return }
        // Collects the ads already attached to the tabs, so rebuilt tabs keep the same ad views
        // instead of requesting new ones.
        val ads = state.trainTabs.mapNotNull { (it.result as? TrainTab.TabResult.Trains)?.ad }
        updateJob = viewModelScope.launchJob {
            // flowOn moves only the upstream delay fetch to the IO dispatcher; the map and collect
            // steps run in viewModelScope.
            fetchDelayedTrainUseCase(trains, currentTimeMillis).flowOn(AppDispatchers.io()).map {
                val map = it.toMap()
                val delayedTrains = trains.map { train ->
                    train.copy(delayMinutes = map[train.number] ?: 0)
                }.toImmutableList()
                // Network availability is passed as true, so refreshed tabs are always Trains,
                // never Empty.
                Pair(delayedTrains, toTabs(delayedTrains, state.searchCondition, true, currentTimeMillis, ads))
            }.collect { (stationTimes, tabs) ->
                searchState.value = state.copy(allTrains = stationTimes, trainTabs = tabs)
                if (mutableLoading.value == false) { mutableLoading.value = true }
            }
        }
    }

    /**
     * Maps a tab index to its filter key, for example 1 gives "reservedseat"; an out-of-range
     * index such as 4 gives null.
     */
    fun getFilterLabel(index: Int): String? {
        return TRAIN_FILTERS.getOrNull(index)?.key
    }

    fun refreshDelays(currentTimeMillis: Long?) = updateDelayInfo(currentTimeMillis)

    /**
     * Clearing the reference after cancelling lets the next updateDelayInfo start a new job.
     */
    fun cancelUpdates() {
        updateJob?.cancel()
        updateJob = null
    }

    private fun toUiState(state: SearchState): ViewState {
        return when (state) {
            is SearchState.Idle -> ViewState.Loading
            is SearchState.Result -> ViewState.Result(state.trainTabs)
        }
    }

    companion object {
        const val MAX_ITEMS = 8

        /**
         * This order sets both the tab order and which tabs receive ads first.
         */
        private val TRAIN_FILTERS = listOf(TrainFilter.All, TrainFilter.Reserved, TrainFilter.LocalTrain, TrainFilter.Handicap)
    }
}
