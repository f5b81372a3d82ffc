/*
 * Merges two data sources into one stream of screen state. The location updater's results and the
 * direction updater's estimations both feed the mediator behind states, and each Directions state
 * that arrives restarts a coroutine that refreshes its estimates. That coroutine is stopped on
 * pause or when a non-direction state arrives, and on resume it is restarted from the last state
 * shown. A second mediator works out the displayed place from the address payload, the
 * current-location flag and explicit selections. setSelectedPlace sets the source location, while
 * selectPlace sets the destination or resets it.
 */
package com.quatador.mobile.client.android.abu.bus.nearby.viewmodel

import android.location.Location
import androidx.annotation.DrawableRes
import androidx.collection.ArraySet
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.nearby.NearbyRepository
import app.map.PlaceData
import app.place.SelectedPlace
import app.nearby2.NearbyDirectionUpdater
import app.nearby2.NearbyLocationUpdater
import app.model.TheLocation
import app.model.Stop
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate

class NearbyViewModel(
    isPermissionRequired: Boolean,
    isChinese: Boolean,
    private val routeCount: Int,
    private val noProviderText: String,
    estimationTextResolver: (Estimation, Boolean) -> String,
    repository: NearbyRepository = NearbyRepository()
) : ViewModel(), DefaultLifecycleObserver {

    /**
     * No repository is passed here, so the default NearbyRepository is used. The unchecked cast
     * assumes the caller asks for NearbyViewModel.
     */
    class Factory(
        private val isPermissionRequired: Boolean,
        private val isChinese: Boolean,
        private val routeCount: Int,
        private val noProviderText: String,
        private val estimationTextResolver: (Estimation, Boolean) -> String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            NearbyViewModel(
                isPermissionRequired, isChinese, routeCount, noProviderText,
                estimationTextResolver
            ) as T
    }

    sealed class NearbyState {
        data class NoLocation(val showPermissionRequest: Boolean) : NearbyState()
        data class Directions(
            val routeKeys: List<ArraySet<Int>>,
            val titles: List<String>,
            val payload: List<List<DirectionItem>>,
            val updateReason: EstimationUpdate.UpdateReason = EstimationUpdate.UpdateReason.NewEstimation
        ) : NearbyState() {
            sealed class DirectionItem {
                /**
                 * When no background is given, backgroundRes falls back to the widget arrival
                 * block drawable.
                 */
                data class StopInfo(
                    val waitMillis: Long,
                    val stop: Stop,
                    val span: Int,
                    val displayText: CharSequence?,
                    @DrawableRes val backgroundRes: Int = R.drawable.widget_arrival_color_block_background
                ) : DirectionItem()

                data class Header(val title: String) : DirectionItem()
            }
        }

        data class Locations(val locations: List<TheLocation>) : NearbyState()
    }

    private val estimationUpdater =
        NearbyDirectionUpdater(estimationTextResolver, isChinese)
    /**
     * The second argument is the negation of isPermissionRequired, and the language code is "zh"
     * or "en" depending on isChinese.
     */
    private val nearbyDataSource =
        NearbyLocationUpdater(
            viewModelScope, !isPermissionRequired, if (isChinese) "zh" else "en",
            repository
        )
    /**
     * Holds the running estimation coroutine. It is replaced by beginEstimationUpdate and cleared
     * by stopEstimation.
     */
    private var job: Job? = null
    /**
     * Built with the CoroutineExceptionHandler companion key, so in the launched context it takes
     * the handler slot and exceptions from the estimation job go nowhere.
     */
    private val errorHandler = EstimationErrorHandler(CoroutineExceptionHandler)
    private val _states = MediatorLiveData<NearbyState>()
    val states: MediatorLiveData<NearbyState>
        get() = _states
    private val estimates = nearbyDataSource.routeOptions
    private val _useCurrentLocation = MutableLiveData(true)
    private val _permissionPending = MutableLiveData(true)
    val permissionPending: LiveData<Boolean>
        get() = _permissionPending
    /**
     * selectedPlace only feeds _resolvedPlace. _placeSelection is exposed separately and changes
     * only through selectPlace.
     */
    private val selectedPlace = MutableLiveData<SelectedPlace>(SelectedPlace.CurrentLocation)
    private val _placeSelection = MutableLiveData<SelectedPlace>(SelectedPlace.CurrentLocation)
    private val _resolvedPlace = MediatorLiveData<SelectedPlace>()
    val resolvedPlace: LiveData<SelectedPlace>
        get() = _resolvedPlace
    val useCurrentLocation: LiveData<Boolean>
        get() = _useCurrentLocation
    val placeSelection: LiveData<SelectedPlace>
        get() = _placeSelection

    /**
     * Cancels the coroutine and also tells the updater to cancel, so neither the job nor the
     * updater's own work keeps running.
     */
    private fun stopEstimation() {
        cancelIfActive(job)
        job = null
        estimationUpdater.cancelUpdate()
    }

    private fun cancelIfActive(job: Job?) {
        // A null job, or one that has already completed or been cancelled, is left alone.
        if (job?.isActive == true) {
            job.cancel()
        }
    }

    private fun resetDataSource() {
        nearbyDataSource.resetSource()
    }

    private fun stopNearbyUpdates() {
        nearbyDataSource.resetDestination()
    }

    /**
     * A null argument returns before stopping anything, so a running job keeps going. Otherwise
     * the previous job is stopped before the new one is launched, so only one job is tracked at a
     * time.
     */
    private fun beginEstimationUpdate(directions: NearbyState.Directions?) {
        if (directions == null) return
        stopEstimation()
        job = viewModelScope.launch(errorHandler) {
            estimationUpdater.begin(directions, routeCount)
        }
    }

    fun dismissPermissionRequest() {
        _permissionPending.value = false
    }

    /**
     * The place is rebuilt from the fix only in current-location mode and once a place has been
     * resolved. A null location is forwarded as a location error with no exception.
     */
    fun onLocation(location: Location?) {
        // Only change selected place when in current location mode
        if (_useCurrentLocation.value == true && location != null) {
            val currentPlace = _resolvedPlace.value
            if (currentPlace != null) {
                selectedPlace.value = PlaceDataFactory.updateFromLocation(location, currentPlace)
            }
        }
        if (location == null) {
            nearbyDataSource.onLocationError(null)
        } else {
            nearbyDataSource.onLocation(location)
        }
    }

    fun onLocationError(error: Exception) {
        nearbyDataSource.onLocationError(error)
    }

    /**
     * Pausing and resuming only take effect if this ViewModel is registered as an observer of a
     * lifecycle.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        pauseEstimation()
    }

    private fun pauseEstimation() {
        stopEstimation()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        restartEstimation()
    }

    private fun restartEstimation() {
        // Resumes estimates only if the last state shown is Directions. NoLocation, Locations or
        // no state at all leave estimation stopped.
        beginEstimationUpdate(_states.value as? NearbyState.Directions)
    }

    fun selectPlace(placeData: SelectedPlace) {
        // Returns without changes if nothing is selected yet. The initial value is
        // CurrentLocation, so this is normally non-null.
        val currentPlace = _placeSelection.value ?: return
        val newPlace = when (placeData) {
            is SelectedPlace.UserPlace -> {
                nearbyDataSource.setDstCoordinates(
                    placeData.placeData.latitude,
                    placeData.placeData.longitude
                )
                placeData
            }

            is SelectedPlace.CurrentLocation -> {
                stopNearbyUpdates()
                // With no LocationFound state, the given CurrentLocation value is used unchanged.
                currentLocation()?.let {
                    PlaceDataFactory.updateFromLocation(it, currentPlace, "")
                } ?: placeData
            }
        }
        _placeSelection.value = newPlace
    }

    /**
     * Returns null unless the updater's state is LocationFound.
     */
    fun currentLocation(): Location? =
        (nearbyDataSource.locationState as? NearbyLocationUpdater.LocationState.LocationFound)?.location

    init {
        // Estimation results replace whatever state is shown, without touching the job.
        _states.addSource(estimationUpdater.estimations) {
            _states.value = it
        }
        _states.addSource(nearbyDataSource.nearbyResults) { state ->
            // A missing location is only shown while no other state has been shown yet
            val newState = if (state is NearbyState.NoLocation && _states.value != null)
                null else state
            if (newState != null) {
                if (newState is NearbyState.Directions) {
                    beginEstimationUpdate(newState)
                } else {
                    stopEstimation()
                }
                _states.value = newState
            }
        }
        // Any change to the payload, the flag or the selection can update the resolved place. A
        // null result from resolvePlace leaves it as it was.
        _resolvedPlace.addSource(estimates) { estimate ->
            resolvePlace(estimate, _useCurrentLocation.value, _resolvedPlace.value)?.let {
                _resolvedPlace.value = it
            }
        }
        _resolvedPlace.addSource(_useCurrentLocation) { useCurrent ->
            resolvePlace(estimates.value, useCurrent, _resolvedPlace.value)?.let {
                _resolvedPlace.value = it
            }
        }
        _resolvedPlace.addSource(selectedPlace) { selected ->
            if (selected != null) {
                _resolvedPlace.value = selected
            }
        }
    }

    fun setSelectedPlace(placeData: SelectedPlace) {
        // The selection is set before the flag, so _resolvedPlace takes the new selection first.
        // The flag is then set to false and, for CurrentLocation, back to true, and each write
        // runs the flag's source in _resolvedPlace.
        selectedPlace.value = placeData
        _useCurrentLocation.value = false
        when (placeData) {
            is SelectedPlace.CurrentLocation -> {
                _useCurrentLocation.value = true
                resetDataSource()
            }
            is SelectedPlace.UserPlace -> 
                nearbyDataSource.setSrcCoordinates(placeData.placeData.latitude, placeData.placeData.longitude)
        }
    }

    /**
     * Returns null, meaning no update, when no place is resolved, when not in current-location
     * mode, or when there is no payload. An empty provider keeps CurrentLocation as it is and
     * gives a UserPlace the noProviderText label. Otherwise a UserPlace is built from the payload
     * address and coordinates, with empty first two fields.
     */
    private fun resolvePlace(
        estimate: NearbyRepository.AddressPayload?,
        useCurrentLocation: Boolean?,
        placeData: SelectedPlace?
    ): SelectedPlace? =
        if (placeData == null)
            null
        else if (useCurrentLocation != true || estimate == null)
            null
        else if (estimate.provider.isEmpty()) {
            when (placeData) {
                is SelectedPlace.CurrentLocation -> placeData
                is SelectedPlace.UserPlace -> placeData.copy(displayText = noProviderText)
            }
        } else {
            SelectedPlace.UserPlace(
                PlaceData(
                    "", "", estimate.address, LatLng(
                        estimate.location.latitude,
                        estimate.location.longitude
                    )
                ), estimate.address
            )
        }
}
