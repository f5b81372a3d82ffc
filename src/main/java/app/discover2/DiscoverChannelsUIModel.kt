/*
 * A list item that groups discover podcasts under a module position and id.
 */
package app.discover2

import app.episode.ui.ListItemModel

data class DiscoverChannelsUIModel(
    val moduleOrder: Int,
    val id: String,
    val discoverPodcasts: List<DiscoverPodcastUIModel>
) : ListItemModel
