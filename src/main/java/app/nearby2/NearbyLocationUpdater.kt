/*
 * Keeps a source and a destination point, both starting at a sentinel that marks them unset, and
 * turns them into LiveData results for observers. Setting or resetting either point calls refresh,
 * which does nothing while the source is unset. With only the source set, refresh fetches nearby
 * regions sorted by distance; with both set, it fetches directions grouped into lists per region.
 * Device fixes and errors go through onLocationUpdate, which records the latest fix and seeds the
 * source only when both points are unset. Results are posted from coroutines launched in the given
 * scope, so several launches can finish in any order.
 */
package app.nearby2

import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import app.location.LocationPermissionException
import app.model.TheLocation
import app.nearby.NearbyRepository
import kotlinx.coroutines.launch
import androidx.collection.ArraySet
import app.collections.ItemList
import app.collections.toItemList

class NearbyLocationUpdater(
    private val coroutineScope: CoroutineScope,
    private val useCoordinateQuery: Boolean,
    private val locale: String,
    private val repository: NearbyRepository
) {

    /**
     * The last accepted fix. An error report never overwrites a previously found location, and a
     * new fix replaces an old one only after a move of more than the minimum delta.
     */
    var locationState: LocationState? = null
        private set

    private val _nearbyResults = MutableLiveData<NearbyViewModel.NearbyState>()
    val nearbyResults: LiveData<NearbyViewModel.NearbyState>
        get() = _nearbyResults

    private val _routeOptions = MutableLiveData<NearbyRepository.AddressPayload>()
    val routeOptions: LiveData<NearbyRepository.AddressPayload>
        get() = _routeOptions

    /**
     * These are reused as mutable coordinate holders, never replaced. Coordinates equal to the
     * sentinel mean unset, and the provider strings only label them.
     */
    private val srcLocation: Location = Location("src")
    private val dstLocation: Location = Location("dst")

    sealed class LocationState {
        class LocationError(val exception: Exception?) : LocationState()
        class LocationFound(val location: Location) : LocationState()
    }

    /**
     * Both points must start unset so that refresh does nothing until a source is supplied.
     */
    init {
        resetToDefault(srcLocation)
        resetToDefault(dstLocation)
    }

    /**
     * A failed remote Result becomes an empty list, so observers get an empty Locations state
     * rather than an error. The repository and sorting calls take longitude first.
     */
    private suspend fun fetchNearby(lat: Double, lng: Double): NearbyViewModel.NearbyState.Locations {
        val regions = when (useCoordinateQuery) {
            true -> repository.getNearbyFromLocal(lng, lat)
            false -> repository.getNearbyFromRemote(lng, lat, locale)
                .getOrNull() ?: emptyList()
        }
        val ret = TheLocation.sortByDistance(regions, lng, lat)
        return NearbyViewModel.NearbyState.Locations(ret.toItemList())
    }

    /**
     * A real coordinate can never equal the sentinel, because latitudes stay within 90 and
     * longitudes within 180 degrees.
     */
    private fun hasValidCoordinates(location: Location): Boolean =
        location.longitude != INVALID_COORDINATE && location.latitude != INVALID_COORDINATE

    private fun refresh() {
        // Only the source is checked before launching. The destination is read inside the
        // coroutine, so it reflects its value when the coroutine runs.
        if (!hasValidCoordinates(srcLocation)) return
        coroutineScope.launch {
            if (!hasValidCoordinates(dstLocation)) {
                _nearbyResults.postValue(
                    fetchNearby(srcLocation.latitude, srcLocation.longitude)
                )
            } else {
                // A failed request yields an empty list, which still posts a Directions state with
                // empty lists.
                val directions = repository.getDirection(
                    srcLocation.longitude, srcLocation.latitude,
                    dstLocation.longitude, dstLocation.latitude,
                    locale
                ).getOrNull() ?: emptyList()
                val names = mutableListOf<String>()
                val items = mutableListOf<ItemList<NearbyViewModel.NearbyState.Directions.DirectionItem>>()
                // Each region yields its route keys as the map result, plus one name and one item
                // list, so routeKeys, names and items stay index-aligned. For example, a region R
                // with zone A holding two entries and zone B holding one gives five items: header
                // "A - R", two stops, header "B - R" and one stop.
                val routeKeys = directions.map { region ->
                    val list = mutableListOf<NearbyViewModel.NearbyState.Directions.DirectionItem>()
                    // ArraySet drops duplicate route keys across the region's zones.
                    val s = ArraySet<Int>()
                    region.zones.forEach { zone ->
                        list.add(NearbyViewModel.NearbyState.Directions.DirectionItem.Header("${zone.name} - ${region.name}"))
                        zone.entries.forEach { entry ->
                            s.add(entry.position.routeKey)
                            list.add(
                                NearbyViewModel.NearbyState.Directions.DirectionItem.StopInfo(
                                    0L,
                                    stop = entry.position,
                                    span = entry.index,
                                    null
                                )
                            )
                        }
                    }
                    names.add(region.name)
                    items.add(list.toItemList())
                    s
                }

                _nearbyResults.postValue(
                    NearbyViewModel.NearbyState.Directions(
                        routeKeys,
                        names.toItemList(),
                        items.toItemList()
                    )
                )
            }
        }
    }

    private fun resetToDefault(location: Location) {
        location.longitude = INVALID_COORDINATE
        location.latitude = INVALID_COORDINATE
    }

    fun resetDestination() {
        resetToDefault(dstLocation)
        refresh()
    }

    /**
     * If no fix has been accepted yet, the source stays unset and the following refresh does
     * nothing.
     */
    fun resetSource() {
        resetToDefault(srcLocation)

        val location = (locationState as? LocationState.LocationFound)?.location
        if (location != null) {
            srcLocation.latitude = location.latitude
            srcLocation.longitude = location.longitude

            coroutineScope.launch {
                _routeOptions.postValue(repository.getAddress(location))
            }
        }
        refresh()
    }

    fun setDstCoordinates(lat: Double, lng: Double) {
        dstLocation.latitude = lat
        dstLocation.longitude = lng
        refresh()
    }

    fun setSrcCoordinates(lat: Double, lng: Double) {
        srcLocation.latitude = lat
        srcLocation.longitude = lng
        refresh()
    }

    fun onLocationUpdate(newLocation: LocationState) {
        when (newLocation) {
            is LocationState.LocationError -> {
                // The flag is true only for a LocationPermissionException. A null exception gives
                // false.
                _nearbyResults.postValue(
                    NearbyViewModel.NearbyState.NoLocation(
                        newLocation.exception is LocationPermissionException,
                    )
                )
            }
            is LocationState.LocationFound -> {
                when (locationState) {
                    is LocationState.LocationFound -> {
                        val oldLocation = (locationState as LocationState.LocationFound).location
                        // For example, a new fix 80 m from the old one keeps the old state, while
                        // one 150 m away replaces it.
                        if (oldLocation.distanceTo(newLocation.location) > MINIMUM_UPDATE_DELTA_METERS) locationState = newLocation
                    }

                    is LocationState.LocationError, null -> {
                        locationState = newLocation
                    }
                }

                // The source is seeded only while both points are unset, so a user-chosen point is
                // never overwritten. This reads newLocation rather than locationState, so the seed
                // ignores the distance threshold.
                if (!hasValidCoordinates(srcLocation)
                    && !hasValidCoordinates(dstLocation)) {

                    srcLocation.latitude = newLocation.location.latitude
                    srcLocation.longitude = newLocation.location.longitude

                    coroutineScope.launch {
                        _routeOptions.postValue(repository.getAddress(newLocation.location))
                    }

                    // The address lookup and the nearby fetch run in separate coroutines, so
                    // either result may be posted first.
                    coroutineScope.launch {
                        _nearbyResults.postValue(
                            fetchNearby(
                                newLocation.location.latitude,
                                newLocation.location.longitude,
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Both wrappers route through onLocationUpdate, so the threshold and seeding rules apply to
     * every report.
     */
    fun onLocation(location: Location) {
        onLocationUpdate(LocationState.LocationFound(location))
    }

    fun onLocationError(exception: Exception?) {
        onLocationUpdate(LocationState.LocationError(exception))
    }

    companion object {
        /**
         * Compared in meters against Location.distanceTo.
         */
        private const val MINIMUM_UPDATE_DELTA_METERS = 100f

        // Sentinel value marking a location as unset.
        private const val INVALID_COORDINATE = 10000.0
    }
}
