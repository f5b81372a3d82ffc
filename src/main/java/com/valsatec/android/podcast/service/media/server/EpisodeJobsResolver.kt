package com.valsatec.android.podcast.service.media.server

import app.podcast.Episode
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord

/**
 * Episode job resolver to convert [EpisodePlayedRecord] into [Episode].
 */
internal val episodeJobsResolver: suspend (Episode?, PodcastService, EpisodePlayedRecord) -> Episode? =
    { source: Episode?, service: PodcastService, data: EpisodePlayedRecord ->
        source ?: service.getEpisode(data.podcastId, data.episodeId)
    }
