/*
 * Runs place searches off the main thread and publishes each outcome as a PlaceSearchStatus on
 * searchResultsFlow. search marks the current status as loading, cancels any earlier job and runs
 * fetchResult on the locationFlow dispatcher, and the status it returns replaces the whole value.
 * A blank query reads history, while other queries merge a distance-sorted local stop lookup with
 * a remote lookup, each of which may fail on its own. A separate flow carries a one-shot
 * history-delete request that the observer clears with resetHistoryDelete.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bus.route.RouteSearchUiState
import app.collections.CollectionUtils
import kotlinx.coroutines.launch
import app.coroutines.AppDispatchers
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.POIData
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class PlaceSearchViewModel(
    private val repository: PlaceSearchResultRepository = PlaceSearchResultRepository()
) : ViewModel() {

    companion object {}

    enum class HistoryAction {
        DeleteHistory
    }

    /**
     * Only the latest search may finish, because each call to search cancels and replaces this
     * job.
     */
    private var searchJob: Job? = null
    private val locationFlow = AppDispatchers.io()

    /**
     * Action states attached to results: defaultAction for typed queries, fallbackAction when
     * history is empty, and errorAction when history has items.
     */
    private val defaultAction = RouteSearchUiState.SimpleRouteState(ResourceIds2.searchActionText)
    private val fallbackAction = RouteSearchUiState.SimpleRouteState(ResourceIds2.historyActionText)
    private val errorAction = RouteSearchUiState.ResourceRouteState(
            ResourceIds2.historyActionText,
            ResourceIds2.historyActionSubtext,
            ResourceIds.historyActionIcon,
            0)

    private val searchResults = MutableStateFlow(PlaceSearchStatus.getInitialStatus())
    val searchResultsFlow: StateFlow<PlaceSearchStatus> = searchResults.asStateFlow()

    // Nearest stops first, one entry per stop name
    private fun searchLocal(lng: LatLng, name: String): List<POIData> {
        val stops = repository.searchLocalDatabase(name)
        val currentLoc = Location("").apply {
            latitude = lng.latitude
            longitude = lng.longitude
        }
        // Distances are in metres and truncated to Int before comparing. For example, stops 120.7
        // m and 85.2 m away give 120 - 85 = 35, so the 85 m stop sorts first.
        return stops
            .sortedWith { a, b ->
                val aLoc = Location("").apply {
                    latitude = a.lat
                    longitude = a.lon
                }
                val a2 = currentLoc.distanceTo(aLoc).toInt()
                val bLoc = Location("").apply {
                    latitude = b.lat
                    longitude = b.lon
                }
                val b2 = currentLoc.distanceTo(bLoc).toInt()

                a2 - b2
            }
            .asSequence()
            .distinctBy { it.stopName }
            .map { POIData.create(it) }
            .take(6)
            .toList()
    }


    fun search(query: String, maxResult: Int = 20, location: LatLng) {
        // Old results stay visible while loading, and errorCode is cleared so a previous error
        // does not show during the new search.
        searchResults.value = searchResults.value.copy(
                loading = true,
                errorCode = null
        )

        // Cancelling first keeps a slower earlier query from overwriting the status of a later
        // one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // fetchResult turns failures into a status, and every status it builds has loading set
            // to false, so this assignment ends the loading state.
            searchResults.value = withContext(locationFlow) {
                fetchResult(query, maxResult, location)
            }
        }

    }


    private val historyDelete = MutableStateFlow<HistoryAction?>(null)
    val historyDeleteFlow: StateFlow<HistoryAction?> = historyDelete.asStateFlow()

    /**
     * StateFlow does not re-emit an equal value, so resetHistoryDelete must run before a second
     * request reaches collectors.
     */
    fun requestDeleteHistory() {
        historyDelete.value = HistoryAction.DeleteHistory
    }

    fun deleteHistoryItem(poiData: POIData) {
        repository.saveToHistory(poiData)
    }

    fun clearHistory() {
        repository.clearHistory()
        // Sets the same no-history status that fetchResult produces for an empty history.
        searchResults.value = PlaceSearchStatus.getInitialStatus().copy(
                errorCode = PlaceSearchState.PLACE_SEARCH_NO_HISTORY_RESULT,
                action = fallbackAction)
    }

    fun resetHistoryDelete() {
        historyDelete.value = null
    }

    private suspend fun fetchResult(query: String, maxResult: Int, location: LatLng): PlaceSearchStatus {
        return try {
            //history query
            if (query.isBlank()) {
                val historyPoi = repository.searchLocalHistory(query.trim()).map { PlaceItem.PoiItem.create(it) }
                if (historyPoi.isEmpty())
                    PlaceSearchStatus(
                            CollectionUtils.toItemList(historyPoi),
                            false,
                            PlaceSearchState.PLACE_SEARCH_NO_HISTORY_RESULT,
                            fallbackAction
                    )
                else
                    PlaceSearchStatus(
                            CollectionUtils.toItemList(historyPoi),
                            false,
                            null,
                            errorAction
                    )
            } else {
                // The local and remote lookups are caught separately, so either can fail while the
                // other still supplies results. Null here means that lookup threw.
                val searchedPositions: List<POIData>? = try {
                    searchLocal(location, query)
                } catch (ex: Exception) {
                    null
                }

                val searchTasks: List<POIData>? = try {
                    repository.searchRemoteGossipData(query, maxResult, location)
                } catch (ex: Exception) {
                    null
                }

                // It is a remote error only when both lookups threw. Two successful but empty
                // lookups give PLACE_SEARCH_NO_REMOTE_RESULT below instead.
                if (searchedPositions == null && searchTasks == null)
                    PlaceSearchStatus(
                            CollectionUtils.emptyItemList(),
                            false,
                            PlaceSearchState.PLACE_SEARCH_REMOTE_ERROR,
                            defaultAction
                    )
                else {
                    val remotePoi = mutableListOf<PlaceItem>()

                    // Local stops come before remote ones, and duplicates across the two lists are
                    // not removed.
                    searchedPositions?.map { PlaceItem.PoiItem.create(it) }?.let { remotePoi.addAll(it) }
                    searchTasks?.map { PlaceItem.PoiItem.create(it) }?.let { remotePoi.addAll(it) }

                    if (remotePoi.isEmpty())
                        PlaceSearchStatus(
                                CollectionUtils.toItemList(remotePoi),
                                false,
                                PlaceSearchState.PLACE_SEARCH_NO_REMOTE_RESULT,
                                defaultAction
                        )
                    else
                        PlaceSearchStatus(
                                CollectionUtils.toItemList(remotePoi),
                                false,
                                null,
                                defaultAction
                        )
                }
            }
        } catch (ex: Exception) {
            // Catches anything else that throws, such as the history lookup or item creation, and
            // reports it as a remote error with no results.
            PlaceSearchStatus(
                    CollectionUtils.emptyItemList(),
                    false,
                    PlaceSearchState.PLACE_SEARCH_REMOTE_ERROR,
                    defaultAction
            )
        }
    }
}
