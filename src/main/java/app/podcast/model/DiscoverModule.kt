package app.podcast.model

/**
 * A module of the discover feed, as the host app reads it.
 */
sealed class DiscoverModule(open val id: String, open val title: String)

data class DiscoverChannelModule(
    override val id: String,
    override val title: String,
    val podcastList: List<PodcastInfo>
) : DiscoverModule(id, title)

data class DiscoverPlaylistModule(
    override val id: String,
    override val title: String,
    val episodeList: List<PodcastEpisode>
) : DiscoverModule(id, title)
