/*
 * Podcast summary data; as a data class, equality compares all five fields.
 */
package app.podcast.model

data class PodcastInfo(
    val podcastId: String,
    val podcastTitle: String,
    val artistName: String,
    val cover: String,
    val description: String
)
