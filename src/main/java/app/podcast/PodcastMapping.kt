/*
 * Maps a Podcast to a PodcastInfo, dropping explicit, URLs and episodes.
 */
package app.podcast

import app.podcast.model.PodcastInfo

fun Podcast.toShowItem(): PodcastInfo {
    return PodcastInfo(id, title, artistName, cover, description)
}
