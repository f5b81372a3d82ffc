package app.podcast.rawdata

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import app.podcast.Episode
import app.podcast.Podcast
import com.valsatec.android.podcast.service.database.PodcastDatabase
import com.valsatec.android.podcast.service.media.server.discoverJobLoader
import com.valsatec.android.podcast.service.media.server.discoveryPlaylistLoader
import com.valsatec.android.podcast.service.media.server.episodeJobLoader
import com.valsatec.android.podcast.service.media.server.podcastJobLoader
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord

/**
 * The data the podcast media service browses, by the ids split out of a media id.
 */
object EpisodeApi {

    suspend fun getEpisode(podcastId: String, episodeId: String): Episode? =
        episodeJobLoader(listOf(podcastId, episodeId))

    suspend fun getPodcast(ids: List<String>, options: Bundle): Podcast? = podcastJobLoader(ids, options)

    suspend fun getDiscoveryModule(ids: List<String>): List<MediaItem>? = discoverJobLoader(ids)

    suspend fun getDiscoveryPlaylist(moduleIndex: String): List<MediaMetadataCompat>? =
        discoveryPlaylistLoader(moduleIndex)

    /**
     * A page of play records, newest first; null when the options ask for no page size.
     */
    fun getPlayRecords(database: PodcastDatabase, options: Bundle): List<EpisodePlayedRecord>? {
        val offset = options.getInt("key_page_next_offset")
        val size = options.getInt("key_page_size")
        return if (size > 0) database.podcastDao().loadRange(offset, size) else null
    }

    /**
     * Podcasts matching the query from the offset in extras; the next offset and the total are
     * put back into extras.
     */
    suspend fun search(query: String, extras: Bundle?): List<MediaItem> {
        val offset = extras?.getInt("key_page_next_offset") ?: 0
        val result = PodcastApiClient.getSearchResult(query, offset)
        extras?.putInt("key_page_next_offset", result.pagination.nextOffset?.toIntOrNull() ?: -1)
        extras?.putInt("key_pagination_results_total", result.pagination.resultsTotal)
        return result.list
    }
}
