/*
 * Maps a DiscoveryModule's parsed results to media metadata or to the module view models.
 */
package app.podcast

import android.support.v4.media.MediaMetadataCompat
import app.podcast.model.DiscoverChannelModule
import app.podcast.model.DiscoverPlaylistModule

/**
 * Returns an empty list for modules without episodesResult, such as channel or unknown ones.
 */
public fun DiscoveryModule.toMediaMetadataList(): List<MediaMetadataCompat> {
    return mutableListOf<MediaMetadataCompat>().apply {
        episodesResult?.episodes?.forEach {
            add(it.toMediaMetadata())
        }
    }
}

/**
 * This function reads only podcastResult and toEpisodesModel reads only episodesResult. Calling
 * the one that does not fit the module's type yields an empty feature list.
 */
public fun DiscoveryModule.toPodcastModel(): DiscoverChannelModule {
    val features = podcastResult?.podcasts?.map {
        it.toShowItem()
    } ?: emptyList()
    return DiscoverChannelModule(id, title, features)
}

public fun DiscoveryModule.toEpisodesModel(): DiscoverPlaylistModule {
    val features = episodesResult?.episodes?.map {
        it.toEpisodeModel()
    } ?: emptyList()
    return DiscoverPlaylistModule(id, title, features)
}
