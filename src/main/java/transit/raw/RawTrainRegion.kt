/*
 * Holds a region with its raw stations string and a mutable station list.
 */
package transit.raw

import app.train.TrainStation

data class RawTrainRegion(
    val regionId: String,
    val name: String,
    val stations: String,
    val stationList: ArrayList<TrainStation> = ArrayList()
)
