package app.train

import app.util.CollectionUtils
import app.util.ItemList

/**
 * stationList defaults to empty; nothing here derives it from stations.
 */
data class TrainRegion(
    val regionId: String,
    val name: String,
    val stations: String,
    val stationList: ItemList<TrainStation> = CollectionUtils.emptyList(),
)
