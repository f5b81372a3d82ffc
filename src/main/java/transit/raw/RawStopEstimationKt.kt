/*
 * Reads seconds as a code for ArrivalStatus.fromCode, not as a duration.
 */
package transit.raw

import app.model.ArrivalStatus

fun RawStopEstimation.toDuration(): ArrivalStatus {
    return ArrivalStatus.fromCode(seconds)
}
