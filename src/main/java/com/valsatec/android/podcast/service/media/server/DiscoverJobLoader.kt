package com.valsatec.android.podcast.service.media.server

import app.podcast.DiscoveryModule
import app.podcast.rawdata.PodcastApiClient

/**
 * Job loader to fetch the discovery module list.
 */
internal val discoverJobLoader: suspend (List<String>?) -> List<DiscoveryModule>? = { param: List<String>? ->
    if (param != null && param.size == 1) {
        // Exactly one id is required; toInt throws NumberFormatException on a non-numeric id.
        PodcastApiClient.getDiscovery(param[0].toInt())
    } else {
        null
    }
}
