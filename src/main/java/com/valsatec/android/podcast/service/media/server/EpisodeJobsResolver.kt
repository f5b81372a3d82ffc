package com.valsatec.android.podcast.service.media.server

import app.podcast.Episode
import playrecord.EpisodePlayedRecord

/**
 * Episode job resolver to convert [EpisodePlayedRecord] into [Episode].
 */
internal val episodeJobsResolver: suspend (Episode?, PodcastService, EpisodePlayedRecord) -> Episode? =
    { source: Episode?, service: PodcastService, data: EpisodePlayedRecord ->
        source ?: service.loadEpisode(data.podcastId, data.episodeId)
    }
