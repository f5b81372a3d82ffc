/*
 * Wraps an Estimation with when it was refreshed, the time elapsed since then and why it changed.
 * Stop, buses and zone type are read through from the estimation and its raw data.
 */
package app.estimation2

import app.model.ArrivalStatus
import app.model.Bus
import app.model.Stop
import app.model.ZoneType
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
    val stop: Stop
        get() = estimation.stop

    val estimate: Estimation
        get() = estimation

    /**
     * While raw is null, which is before the first estimate, buses is empty and zoneType is
     * ZoneType.Normal.
     */
    val buses: List<Bus>
        get() = estimation.raw?.busList.orEmpty()

    val zoneType: ZoneType
        get() = estimation.raw?.stopType ?: ZoneType.Normal

    enum class UpdateReason {
        NewEstimation,
        Tick,
    }

    /**
     * Returns a new copy. raw replaces the old value even when it is null, so passing null also
     * empties buses.
     */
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
