/*
 * A train region with its stations as text and as a list, which defaults to empty.
 */
package app.train

import app.collections.CollectionUtils
import app.collections.ItemList

data class TrainRegion(
    val regionId: String,
    val name: String,
    val stations: String,
    val stationList: ItemList<TrainStation> = CollectionUtils.emptyList(),
)
