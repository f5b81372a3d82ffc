/*
 * Creates a TripViewModel from the given API and language flag, casting it to T without checking
 * modelClass.
 */
package app.bus.trip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.bus.api.BusTrackerApi

class TripViewModelFactory(private val busDataService: BusTrackerApi, private val chinese: Boolean) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TripViewModel(busDataService,chinese) as T
    }
}
