/*
 * Fetches a podcast using the first parameter and the options' next-page offset string, which is
 * null when that key is missing. An empty parameter list returns null without a request.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import app.podcast.Podcast
import app.podcast.rawdata.PodcastApiClient

/**
 * Job loader to fetch podcast detail from APIs.
 */
internal val podcastJobLoader: suspend (List<String>, Bundle) -> Podcast? =
    { param: List<String>, options: Bundle ->
        if (param.isEmpty()) {
            null
        } else {
            PodcastApiClient.getPodcast(
                param[0],
                options.getString("key_page_next_offset")
            )
        }
    }
