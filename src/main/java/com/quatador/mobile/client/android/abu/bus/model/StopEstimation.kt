/*
 * Pairs an arrival estimation with its bus stop; copy merges a newer estimation into both and
 * returns nothing.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.weltevio.bustracker.model.ArrivalEstimation
import com.weltevio.bustracker.model.BusStop

data class StopEstimation(
    val estimation: ArrivalEstimation,
    var stop: BusStop) {
    fun copy(newEstimation: ArrivalEstimation) {
        estimation.update(newEstimation)
        // A coordinate equal to 10000.0 after the update leaves the stop's value unchanged.
        if (estimation.getLongitude() != 10000.0) {
            stop.longitude = estimation.getLongitude()
        }
        if (estimation.getLatitude() != 10000.0) {
            stop.latitude = estimation.getLatitude()
        }
        stop.arrivalTime = newEstimation.getArrivalTime()
    }
}
