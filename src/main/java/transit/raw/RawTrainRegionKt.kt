package transit.raw

import app.train.TrainRegion

/**
 * Positional String arguments follow TrainRegion's order; a swap would still compile.
 */
fun RawTrainRegion.toTrainRegion(): TrainRegion {
    return TrainRegion(
        this.regionId,
        this.name,
        this.stations,
        Yf.a_2.g(this.stationList)
    )
}
