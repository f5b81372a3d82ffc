/*
 * A list row for one played episode, linking to its podcast.
 */
package app.discover2

import app.episode.ui.ListItemModel

/**
 * contentPosition is mutable and defaults to null, so it can be set after the row is built.
 */
data class DiscoverPlayRecordUIModel(
    val podcastId: String,
    val episodeId: String,
    val title: String,
    val podcastName: String,
    val cover: String?,
    val moduleOrder: Int?,
    var contentPosition: Int? = null
): ListItemModel
