/*
 * Fetches one episode's detail from the API. The parameter list must hold exactly two entries,
 * podcast id then episode id; otherwise it yields null and makes no request.
 */
package com.valsatec.android.podcast.service.media.server

import app.podcast.Episode
import app.podcast.rawdata.PodcastApiClient

/**
 * Job loader to fetch episode detail from APIs.
 */
internal val episodeJobLoader: suspend (List<String>?) -> Episode? = { param: List<String>? ->
    if (param != null && param.size == 2) {
        val podcastId = param[0]
        val episodeId = param[1]
        PodcastApiClient.getEpisodeDetail(podcastId, episodeId)
    } else {
        null
    }
}
