/*
 * A list row for one discover podcast.
 */
package app.discover2

import app.episode.ui.ListItemModel

/**
 * contentPosition is mutable and defaults to null, unlike the read-only fields.
 */
data class DiscoverPodcastUIModel(
    val id: String,
    val title: String,
    val cover: String?,
    val artistName: String,
    val moduleOrder: Int?,
    var contentPosition: Int? = null
) : ListItemModel
