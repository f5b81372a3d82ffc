/*
 * Keeps bike stations sorted by distance from a stored location, tracks which station is selected
 * and where it sits in that sorted list, and publishes both as one BikeData through LiveData.
 * observeBikeStations feeds each emitted list into stationList, which is sorted on the io
 * dispatcher and replaces bikeData. selectStation feeds selectedStationId, which only updates the
 * position and id on the current BikeData. updateLocation affects only the next sort, not data
 * already published. Settings flows are exposed from the helper, whose listeners are registered in
 * init and unregistered in onCleared.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.bike.ListBikeStationsUseCase
import kotlinx.coroutines.launch as launchCoroutine
import app.coroutines.AppDispatchers
import app.model.BikeStation
import app.settings.SettingsHelper
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class BikeViewModel(
    private val listBikeStations: ListBikeStationsUseCase = ListBikeStationsUseCase(),
    private val settingsHelper: SettingsHelper,
    private var currentLocation: Location,
) : ViewModel() {
    /**
     * A value of -1 is treated as no selection and maps to position -1.
     */
    private val selectedStationId = MutableLiveData<Int>()
    private val stationList = MutableLiveData<List<BikeStation>>()

    private val mediatorBikeData = MediatorLiveData<BikeData>()
    /**
     * Remembers the last handled id so that selecting the same id again does not republish
     * BikeData.
     */
    private var lastSelectedStationId: Int = -1

    val bikeData: LiveData<BikeData>
        get() = mediatorBikeData

    val bikeStationFlow: StateFlow<SettingsHelper.BikeStationDisplay>
    val bikeMapDisplayLayerFlow: StateFlow<SettingsHelper.BikeMapDisplayLayer>

    init {
        mediatorBikeData.addSource(stationList) { onStationsLoaded(it) }
        mediatorBikeData.addSource(selectedStationId) { onSelectedStationChanged(it) }

        bikeStationFlow = settingsHelper.bikeStationDisplayFlow
        bikeMapDisplayLayerFlow = settingsHelper.bikeMapDisplayLayerFlow

        settingsHelper.registerListeners()
    }

    private fun sortStationsByDistance(stationList: List<BikeStation>): Pair<ImmutableMap<Int, Int>, ImmutableList<BikeStation>> {
        // Reads the var once so the whole sort uses one Location reference even if updateLocation
        // runs meanwhile.
        val currentLocation = currentLocation

        // Distances are whole meters truncated from distanceTo, so 1234.7 m becomes 1234; with
        // duplicate ids the last station wins.
        val distanceMap = stationList.associate { station ->
            station.id to Location("").apply {
                latitude = station.lat
                longitude = station.lon
            }.distanceTo(currentLocation).toInt()
        }
        val sortedStations = stationList.sortedWith(BikeViewModel.DistanceComparator(distanceMap))

        return distanceMap.toImmutableMap() to sortedStations.toImmutableList()
    }

    private class DistanceComparator(private val distances: Map<Int, Int>) : Comparator<BikeStation> {
        /**
         * compareValues orders null first, but every id sorted here comes from the list that built
         * the map.
         */
        override fun compare(first: BikeStation, second: BikeStation) =
            compareValues(distances[first.id], distances[second.id])
    }

    private fun onStationsLoaded(stationList: List<BikeStation>?) {
        if (stationList == null) return

        // viewModelScope resumes on the main thread after each withContext, so setting the
        // LiveData value below is allowed.
        viewModelScope.launchCoroutine {
            val (distances, sortedStations) = withContext(AppDispatchers.io()) {
                sortStationsByDistance(stationList)
            }

            // Uses the selection current when sorting ends; an id absent from the new list gives
            // index -1 from indexOfFirst.
            val selectedId = selectedStationId.value
            val selectedIdx = if (selectedId == null) {
                -1
            } else {
                withContext(AppDispatchers.io()) {
                    sortedStations.indexOfFirst { it.id == selectedId }
                }
            }

            val bikeData = BikeData(
                sortedBikeStationList = sortedStations,
                distanceMap = distances,
                currentPosition = selectedIdx,
                selectedStationId = selectedId ?: -1,
            )

            mediatorBikeData.value = bikeData
        }
    }

    private fun onSelectedStationChanged(selectedStationId: Int?) {
        // A selection made before any list is loaded is skipped here, but onStationsLoaded picks
        // it up from selectedStationId.value.
        val bikeData = mediatorBikeData.value ?: return
        val sortedBikeStations = bikeData.sortedBikeStationList

        if (selectedStationId == null || lastSelectedStationId != selectedStationId) {
            lastSelectedStationId = selectedStationId!!
            mediatorBikeData.value = mediatorBikeData.value?.copy(
                currentPosition = if (selectedStationId == -1) {
                    -1
                } else {
                    // With sorted ids [7, 3, 9], selecting 3 gives position 1, and an unknown id
                    // gives -1.
                    sortedBikeStations.indexOfFirst { it.id == selectedStationId }
                },
                selectedStationId = selectedStationId,
            )
        }
    }

    fun observeBikeStations() {
        viewModelScope.launchCoroutine {
            // Each emission replaces stationList, which triggers a full re-sort through
            // onStationsLoaded.
            listBikeStations()
                .flowOn(AppDispatchers.computation())
                .collect {
                    stationList.value = it
                }
        }
    }

    fun selectStation(stationId: Int) {
        selectedStationId.value = stationId
    }

    fun setBikeMapDisplayLayer(bikeMapDisplayLayer: SettingsHelper.BikeMapDisplayLayer) {
        settingsHelper.bikeMapDisplayLayer = bikeMapDisplayLayer
    }

    fun setBikeStationDisplay(bikeStationDisplay: SettingsHelper.BikeStationDisplay) {
        settingsHelper.bikeStationDisplay = bikeStationDisplay
    }

    fun updateLocation(newLocation: Location) {
        // Keep a copy rather than the caller's instance
        currentLocation = Location(newLocation)
    }

    override fun onCleared() {
        super.onCleared()
        settingsHelper.unregisterListeners()
    }

    /**
     * distanceMap is keyed by station id in meters; currentPosition indexes sortedBikeStationList,
     * or is -1 when nothing is selected or found.
     */
    data class BikeData(
        val sortedBikeStationList: ImmutableList<BikeStation>,
        val distanceMap: ImmutableMap<Int, Int>,
        val currentPosition: Int,
        val selectedStationId: Int
    )

    class BikeViewModelFactory(private val location: Location, private val settingsHelper: SettingsHelper) : ViewModelProvider.Factory {
        /**
         * Always builds a BikeViewModel with the default use case, whatever modelClass is
         * requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = BikeViewModel(settingsHelper = settingsHelper, currentLocation = location) as T
    }
}
