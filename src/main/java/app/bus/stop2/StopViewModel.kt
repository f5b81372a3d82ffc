/*
 * Mutable row state for one stop: the latest estimation plus bubble, selection and
 * current-position flags, which the adapter changes in place.
 */
package app.bus.stop2

import android.location.Location
import app.estimation2.EstimationUpdate
import app.model.Bus
import app.model.ZoneType

data class StopViewModel(
    var stopEstimation: EstimationUpdate,
    var displayBubble: Boolean = true,
    var previousList: List<Bus>? = null,
    var selected: Boolean = false,
    var currentPosition: Boolean = false
) {

    val stopInfo: ZoneType
    get() {
        return stopEstimation.zoneType
    }

    /**
     * Builds a Location from the estimation's stop coordinates and returns its distance in metres
     * from the given location.
     */
    fun distanceToStop(location: Location): Float {
        val stopLocation = Location("stop").also {
            it.latitude = stopEstimation.stop.lat
            it.longitude = stopEstimation.stop.lon
        }
        return location.distanceTo(stopLocation)
    }

}
