package com.valsatec.android.podcast.service.media.server

import android.support.v4.media.MediaMetadataCompat
import app.podcast.toMediaMetadataList
import app.podcast.rawdata.PodcastApiClient

/**
 * Loads the first discovery module of the given id as a media playlist.
 */
internal val discoveryPlaylistLoader: suspend (String) -> List<MediaMetadataCompat>? = { it ->
    PodcastApiClient.getDiscovery(it.toInt())?.getOrNull(0)?.toMediaMetadataList()
}
