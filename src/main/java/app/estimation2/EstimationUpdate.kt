package app.estimation2

import app.model.ArrivalStatus
import transit.raw.RawStopEstimation

/**
 * An estimation with the time it was last refreshed and the time elapsed since then.
 */
data class EstimationUpdate(
    val estimation: Estimation,
    val timestamp: Long,
    val elapsedMillis: Long,
    val updateReason: UpdateReason,
) {
    enum class UpdateReason {
        NewEstimation,
        Tick,
    }

    fun update(
        raw: RawStopEstimation?,
        status: ArrivalStatus,
        elapsedMillis: Long,
        timestamp: Long,
        updateReason: UpdateReason,
    ) = copy(
        estimation = estimation.copy(status = status, raw = raw),
        timestamp = timestamp,
        elapsedMillis = elapsedMillis,
        updateReason = updateReason,
    )
}
