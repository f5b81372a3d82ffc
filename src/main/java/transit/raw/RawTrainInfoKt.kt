/*
 * Converts a RawTrainInfo to a TrainInfo; begTime and endTime are not carried over, and schedules
 * become an immutable list.
 */
package transit.raw

import kotlinx.collections.immutable.toImmutableList

import app.train.TrainInfo

fun RawTrainInfo.toTrainInfo(): TrainInfo {
    // Arguments are positional, so their order must match the TrainInfo constructor.
    return TrainInfo(
        this.trainId,
        this.providerId,
        this.line,
        this.type,
        this.code,
        this.direction,
        this.description,
        this.remark,
        this.properties,
        this.schedules.toImmutableList()
    )
}
