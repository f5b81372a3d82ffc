/*
 * Builds a TrainRegion, copying the mutable station list into an immutable list so later changes
 * to the ArrayList don't reach it.
 */
package transit.raw

import kotlinx.collections.immutable.toImmutableList

import app.train.TrainRegion

fun RawTrainRegion.toTrainRegion(): TrainRegion {
    return TrainRegion(
        this.regionId,
        this.name,
        this.stations,
        this.stationList.toImmutableList()
    )
}
