/*
 * Builds the route map ViewModel, passing its stored repository, stop options, icon generator and
 * marker colours straight to the constructor.
 */
package app.routemap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import bus.route.repository.RouteRepository
import com.google.maps.android.ui.IconGenerator

class RouteMapViewModelFactory(
        private val repository: RouteRepository,
        private val fetchAllStops: Boolean,
        private val selectedStopId: Int? = null,
        private val iconGenerator: IconGenerator,
        private val selectedColor: Int,
        private val defaultColor: Int) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always returns a RouteMapViewModel, cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RouteMapViewModel(
                    repository,
                    fetchAllStops,
                    selectedStopId,
                    iconGenerator,
                    selectedColor,
                    defaultColor) as T

}
