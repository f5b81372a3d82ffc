/*
 * Models one bus's fetch outcome; every variant carries the bus id so consumers can route results
 * to the matching tracker.
 */
package app.bus.estimation

import app.model.Bus

sealed class BusEstimationResult(open val busId: String) {

    data class Success(val bus: Bus?, override val busId: String) : BusEstimationResult(busId)
    data class Failure(val error: Throwable, override val busId: String) : BusEstimationResult(busId)
    data class Offline(override val busId: String) : BusEstimationResult(busId)
}
