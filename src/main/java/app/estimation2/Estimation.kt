package app.estimation2

import app.model.ArrivalStatus
import app.model.Stop
import transit.raw.RawStopEstimation

/**
 * The arrival state of one stop; raw is the server's last estimate for it, null before the first.
 */
data class Estimation(
    val stop: Stop,
    val status: ArrivalStatus,
    val raw: RawStopEstimation?,
) {
    val seconds: Int
        get() = raw?.seconds ?: -1

    val message: String
        get() = raw?.message.orEmpty()
}
