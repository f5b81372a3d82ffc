/*
 * A list item that groups played episodes under one module position.
 */
package app.discover2

import app.episode.ui.ListItemModel

/**
 * Here moduleOrder is required, while each record's own moduleOrder may be null.
 */
data class DiscoverPlayRecordsUIModel(
    val moduleOrder: Int,
    val discoverPlayRecords: List<DiscoverPlayRecordUIModel>
) : ListItemModel
