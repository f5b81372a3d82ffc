/*
 * Bundles the train type map, regions and stations parsed from one railway file; all default to
 * empty.
 */
package app.railway

import app.train.TrainRegion
import app.train.TrainStation
import app.train.TrainType

data class RailwayData(
    val typeMap: Map<String, TrainType> = emptyMap(),
    val regionList: List<TrainRegion> = emptyList(),
    val stationList: List<TrainStation> = emptyList(),
)
