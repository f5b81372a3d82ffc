package com.valsatec.android.podcast.service.media.server

import app.podcast.Episode
import app.podcast.toMediaMetadata
import app.podcast.rawdata.PodcastApiClient

/**
 * Builds the media metadata of the episode, fetching its details when none is given.
 */
internal suspend fun episodeMetadataLoader(
    episode: Episode?,
    podcastId: String,
    episodeId: String
) =
    (episode ?: PodcastApiClient.getEpisodeDetail(
        podcastId, episodeId
    )).toMediaMetadata()
