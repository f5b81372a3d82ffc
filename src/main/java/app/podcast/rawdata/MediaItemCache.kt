/*
 * Keeps media items in a concurrent map keyed by media id, so items fetched as discovery modules
 * or podcasts can later be looked up by id. A playlist module is stored as its episode list under
 * a playlist id, and each of its episodes is also stored alone under its own episode id, so both
 * kinds of lookup hit. A write replaces whatever list was stored under the same key, and nothing
 * is evicted.
 */
package app.podcast.rawdata

import android.support.v4.media.MediaBrowserCompat.MediaItem
import app.media.id.MediaIds
import app.podcast.DiscoveryModule
import app.podcast.Episode
import app.podcast.Podcast
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe cache for storing and retrieving media items
 */
class MediaItemCache {
    /**
     * ConcurrentHashMap makes each single read or write safe across threads, but a method that
     * writes many keys does not write them as one atomic group.
     */
    private val mediaItemsById = ConcurrentHashMap<String, List<MediaItem>>()

    /**
     * Get cached items for a specific media ID
     */
    fun getItems(mediaId: String): List<MediaItem>? {
        // Returns null when nothing has been cached for that id, which callers must treat as a
        // miss.
        return mediaItemsById[mediaId]
    }

    /**
     * Cache discovery modules as playlists of media items
     */
    fun cacheDiscoveryModules(discoveryModules: List<DiscoveryModule>) {
        for (module in discoveryModules) {
            // Modules of any other type add nothing. A playlist whose result or episode list is
            // null also adds nothing.
            if (module.type == DiscoveryModule.ModuleType.PLAYLIST) {
                val episodesResult = module.episodesResult
                if (episodesResult != null) {
                    val episodes = episodesResult.episodes
                    if (episodes != null) {
                        val playlistId = MediaIds.playlistMediaId(module.moduleIndex, module.id)
                        // toMutableList makes a new list, so later changes to the module's own
                        // list do not alter the cached value.
                        mediaItemsById[playlistId] = episodes.toMutableList()
                        for (episode in episodes) {
                            cacheEpisode(episode)
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache an individual episode
     */
    fun cacheEpisode(episode: Episode) {
        mediaItemsById[MediaIds.episodeMediaId(episode.podcastId, episode.id)] = mutableListOf(episode)
    }

    /**
     * Cache all episodes from a podcast
     */
    fun cachePodcast(podcast: Podcast) {
        val episodesResult = podcast.episodesResult
        if (episodesResult != null) {
            val episodes = episodesResult.episodes
            if (episodes != null) {
                for (episode in episodes) {
                    // Cache each episode individually with its own ID
                    mediaItemsById[MediaIds.episodeMediaId(episode.podcastId, episode.id)] = mutableListOf(episode)
                }
            }
        }
    }

    fun putEpisode(episode: Episode) = cacheEpisode(episode)

    fun putPodcast(podcast: Podcast) = cachePodcast(podcast)

    /**
     * Only the DiscoveryModule entries in items are cached; any other item is dropped.
     */
    fun putItems(items: List<MediaItem>) = cacheDiscoveryModules(items.filterIsInstance<DiscoveryModule>())
}
