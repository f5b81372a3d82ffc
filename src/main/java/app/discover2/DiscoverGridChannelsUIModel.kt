package app.discover2

import app.episode.ui.ListItemModel

/**
 * One row of the channel grid: the podcasts shown side by side.
 */
data class DiscoverGridChannelsUIModel(val channels: List<DiscoverPodcastUIModel>) : ListItemModel

typealias DiscoverPodcastRowUIModel = DiscoverGridChannelsUIModel
