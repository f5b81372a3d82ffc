/*
 * Maps an episode to the list item used for a play record.
 */
package app.discover2

import app.podcast.Episode

/**
 * podcastName falls back to podcastTitle, then artistName, then "". For example, a null
 * podcastTitle with artistName "A" gives "A".
 */
fun Episode.toPlayRecordUIModel(moduleOrder: Int?, contentPosition: Int?): DiscoverPlayRecordUIModel =
    DiscoverPlayRecordUIModel(
        podcastId = podcastId,
        episodeId = id,
        title = title,
        podcastName = podcastTitle ?: artistName ?: "",
        cover = cover,
        moduleOrder = moduleOrder,
        contentPosition = contentPosition
    )
