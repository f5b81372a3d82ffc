/*
 * Loads nearby places for a picker and exposes a loading flag and a result list as state flows.
 * Each fetch call raises the flag, cancels any earlier fetch, and runs the fetcher on a background
 * dispatcher. It maps the returned locations to PlaceData, publishes them, then clears the flag.
 */
package com.quatador.mobile.client.android.abu.bus.place

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import apilog.ApiLogger
import com.google.android.gms.maps.model.LatLng
import app.coroutines.AppDispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.map.PlaceData
import kotlinx.coroutines.launch

class PlacePickerViewModel(private val repository: NearbyPlaceFetcher = NearbyPlaceFetcher()) :
    ViewModel() {
    private val loadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val resultState: MutableStateFlow<Result<List<PlaceData>>> =
        MutableStateFlow(Result.success(emptyList()))

    val loading: StateFlow<Boolean> = loadingState.asStateFlow()
    val result: StateFlow<Result<List<PlaceData>>> = resultState.asStateFlow()
    val isLoading: Boolean get() = loadingState.value
    /**
     * A failed result has no value, so it counts as empty here.
     */
    val isResultEmpty: Boolean get() = resultState.value.getOrNull().orEmpty().isEmpty()

    private var fetchJob: Job? = null

    fun fetchNearbyFromRemote(
        currentLocation: LatLng,
        logger: ApiLogger
    ) {
        loadingState.value = true

        // Cancelling the older job stops it from publishing after this newer request, and the
        // loading flag stays raised by this call.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            val items = withContext(AppDispatchers.background()) {
                repository.fetchNearbyPlaces(currentLocation, logger)
            }

            // Only success values are ever set here, because the fetcher returns only after a
            // successful attempt.
            resultState.value = Result.success(items.map { item ->
                PlaceData.builder()
                    .setPlaceName(item.name)
                    .setLocation(LatLng(item.lat, item.lon))
                    .setPlaceId(String.format("%s%f,%f", "prefix_place_picker:", item.lat, item.lon))
                    .build()
            })
            loadingState.value = false
        }
    }
}
