/*
 * Builds and parses media ID strings made of underscore-separated tokens, where the first token is
 * a MediaIdType prefix. The shorter companion functions only pass their arguments on to the
 * create* builders. splitMediaId removes the prefix and returns the remaining tokens, and typeOf
 * maps the prefix back to its enum constant. For example, createEpisodeId("p1", "e9") gives
 * "ep_p1_e9", and splitMediaId then returns ["p1", "e9"].
 */
package app.media.id

class MediaIds {

    enum class MediaIdType(val value: String) {
        EPISODE("ep"), PODCAST("po"),
        DISCOVERY("dy"), DISCOVERY_PLAYLIST("dypl"), DISCOVERY_PLAY_RECORDS("dplr")

    }

    companion object {

        fun build(moduleIndex: Int, playlistId: String): String = createDiscoveryPlaylistId(moduleIndex, playlistId)

        fun create(podcastId: String): String = createPodcastId(podcastId)

        fun episodeId(podcastId: String, episodeId: String): String = createEpisodeId(podcastId, episodeId)

        fun episodeMediaId(podcastId: String, episodeId: String): String = createEpisodeId(podcastId, episodeId)

        fun discoveryModuleId(moduleIndex: Int): String = createDiscoveryId(moduleIndex)

        fun playlistMediaId(moduleIndex: Int, playlistId: String): String = createDiscoveryPlaylistId(moduleIndex, playlistId)

        fun createEpisodeId(podcastId: String, episodeId: String): String {
            return "${MediaIdType.EPISODE.value}_${podcastId}_${episodeId}"
        }

        /**
         * Without episodeId, "p1" becomes "po_p1"; with "e9" it becomes "po_p1_e9".
         */
        fun createPodcastId(podcastId: String, episodeId: String? = null): String {
            return "${MediaIdType.PODCAST.value}_${podcastId}" +
                    if (episodeId != null) "_${episodeId}" else ""
        }

        /**
         * An id containing an underscore is split into extra tokens. A string with no underscore
         * gives indexOf -1, so the whole string is kept as one token.
         */
        fun splitMediaId(mediaId: String): List<String> {
            return mediaId.substring(mediaId.indexOf("_") + 1)
                .split("_")
        }

        fun createDiscoveryId(special: Int): String {
            return "${MediaIdType.DISCOVERY.value}_${special}"
        }

        fun createDiscoveryPlaylistId(special: Int, playlistId: String): String {
            return "${MediaIdType.DISCOVERY_PLAYLIST.value}_${special}_$playlistId"
        }

        fun createPlayRecordsId(special: Int, episode: Int): String {
            return "${MediaIdType.DISCOVERY_PLAY_RECORDS.value}_${special}_${episode}"
        }

        /**
         * The first token must match exactly, so "dypl" maps to DISCOVERY_PLAYLIST and is not read
         * as DISCOVERY. An unknown or empty prefix returns null.
         */
        fun typeOf(mediaId: String): MediaIdType? {
            val firstToken = mediaId.split("_").getOrNull(0)
            return when (firstToken) {
                MediaIdType.EPISODE.value -> MediaIdType.EPISODE
                MediaIdType.PODCAST.value -> MediaIdType.PODCAST
                MediaIdType.DISCOVERY_PLAYLIST.value -> MediaIdType.DISCOVERY_PLAYLIST
                MediaIdType.DISCOVERY.value -> MediaIdType.DISCOVERY
                MediaIdType.DISCOVERY_PLAY_RECORDS.value -> MediaIdType.DISCOVERY_PLAY_RECORDS
                else -> null
            }
        }
    }
}
