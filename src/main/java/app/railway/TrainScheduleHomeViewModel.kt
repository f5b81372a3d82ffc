/*
 * Holds the state behind a train-search home screen: saved search history, region and station data
 * loaded once from the repository, and the user's location, origin and destination. The location
 * and station data combine into the nearest station, which searchReady then merges with the chosen
 * destination. Saving a search and clearing history both run in viewModelScope and reload the
 * history afterwards, so observers get the updated list.
 */
package app.railway

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.railway.schedule.ClearRailwayUseCase
import app.railway.schedule.FetchSavedRoutesUseCase
import app.railway.schedule.SaveRouteUseCase
import app.train.TrainRegion
import app.train.TrainSearchHistory
import app.train.TrainSearchOption
import app.train.TrainStation
import kotlinx.coroutines.launch

class TrainScheduleHomeViewModel(
    private val repository: RailwayRepository = RailwayRepository(),
    private val saveTrainSearchUsecase: SaveRouteUseCase = SaveRouteUseCase(),
    private val getTrainSearchHistoryUsecase: FetchSavedRoutesUseCase = FetchSavedRoutesUseCase(),
    private val clearHistoryUsecase: ClearRailwayUseCase = ClearRailwayUseCase()
) : ViewModel() {
    private val searchHistory = MutableLiveData<List<TrainSearchHistory>>()
    private val railWayData: LiveData<List<TrainRegion>>
    private val location = MutableLiveData<Location>()
    private val nearestStation: LiveData<TrainStation>
    private val origin = MutableLiveData<TrainStation>()
    private val destination = MutableLiveData<TrainStation>()
    private val searchReady: LiveData<TrainStation>

    init {
        // History loads once on creation, and searchHistory stays empty until this coroutine sets
        // it.
        viewModelScope.launch { listSearchHistory() }

        railWayData = liveData {
            // A failed result or a null regionList becomes an empty list, so observers always get
            // a value rather than nothing.
            val list: List<TrainRegion> = repository.getRailwayData(RailType.RAILWAY)
                .getOrNull()?.regionList
                ?: emptyList()
            emit(list)
        }

        // Recomputed whenever either the station data or the current location changes
        nearestStation = MediatorLiveData<TrainStation>().apply {
            addSource(railWayData) {
                // Each source computes only when the other input is already present, so a location
                // that arrives before the station data is used once railWayData emits.
                location.value?.let { location ->
                    value = findNearestStation(location, it)
                }
            }
            addSource(location) {
                railWayData.value?.let { list ->
                    value = findNearestStation(it, list)
                }
            }
        }

        // The nearest station only fills in while nothing has been set yet
        searchReady = MediatorLiveData<TrainStation>().apply {
            addSource(destination) { value = it }
            // Setting the destination to null clears value, which lets the next nearest-station
            // emission fill it in again.
            addSource(nearestStation) { if (value == null) value = it }
        }
    }

    private fun findNearestStation(
        location: Location,
        list: List<TrainRegion>
    ): TrainStation? =
        list.flatMap {
            it.stationList
        }.minByOrNull {
            // The Location object only carries the station's coordinates so that distanceTo can
            // measure the distance in metres.
            Location("").apply {
                latitude = it.lat
                longitude = it.lon
            }.distanceTo(location)
        }

    fun getOrigin(): LiveData<TrainStation> = origin
    fun getSearchReady(): LiveData<TrainStation> = searchReady
    fun getRailWayData(): LiveData<List<TrainRegion>> = railWayData
    fun getSearchHistory(): LiveData<List<TrainSearchHistory>> = searchHistory

    fun setLocation(location: Location) {
        this.location.value = location
    }

    fun searchTrain(origin: TrainStation, destination: TrainStation, option: TrainSearchOption) {
        viewModelScope.launch {
            // Save and reload run in order in one coroutine, so the reloaded history includes the
            // new entry.
            saveTrainSearchUsecase.save(origin, destination, option)
            listSearchHistory()
        }
    }

    private suspend fun listSearchHistory() {
        val list = getTrainSearchHistoryUsecase.fetch()
        // Setting value requires the main thread, which viewModelScope's main dispatcher provides.
        searchHistory.value = list
    }

    fun setOrigin(station: TrainStation?) {
        origin.value = station
    }

    fun setDestination(station: TrainStation?) {
        destination.value = station
    }

    fun cleanHistory() {
        viewModelScope.launch {
            clearHistoryUsecase.invoke()
            listSearchHistory()
        }
    }
}
