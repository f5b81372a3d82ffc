package app.podcast.model

/**
 * An episode of a discover playlist; id is the podcast's id and channel its title.
 */
data class PodcastEpisode(
    val id: String,
    val episodeId: String,
    val title: String,
    val description: String,
    val cover: String,
    val channel: String,
    val artistName: String
) {
    val podcastId: String get() = id
    val podcastTitle: String get() = channel
    val coverUrl: String get() = cover
}
