/*
 * Maps a podcast to the list item used in discover modules.
 */
package app.discover2

import app.podcast.Podcast

/**
 * contentPosition defaults to null, so callers may leave it out and set the position later.
 */
fun Podcast.toDiscoverPodcastUIModel(moduleOrder: Int?, contentPosition: Int? = null): DiscoverPodcastUIModel =
    DiscoverPodcastUIModel(
        id = id,
        title = title,
        cover = cover,
        artistName = artistName,
        moduleOrder = moduleOrder,
        contentPosition = contentPosition
    )
