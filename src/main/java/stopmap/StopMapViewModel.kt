/*
 * Loads stops for a map viewport through the repository and publishes them as LiveData. Each call
 * starts its own coroutine, so overlapping calls are not cancelled, and whichever finishes last
 * sets the value.
 */
package stopmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import app.model.TheLocation

class StopMapViewModel(
    private val repository: StopMapRepository = StopMapRepository()
) : ViewModel() {

    // Failures while loading stops are ignored.
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    private val _stops = MutableLiveData<List<TheLocation>>()
    val stops: LiveData<List<TheLocation>> = _stops

    fun findNearbyStops(bounds: LatLngBounds) {
        viewModelScope.launch(exceptionHandler) {
            val stops = repository.findNearbyStops(bounds)
            // Setting value directly needs the main thread. viewModelScope runs on the main
            // dispatcher, and execution comes back here after the repository's IO work.
            _stops.value = stops
        }
    }
}
