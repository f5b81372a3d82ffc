package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord

/**
 * Reads a page of played episode records; no records are read for a non-positive page size.
 */
internal suspend fun playRecordsLoader(
    options: Bundle,
    service: PodcastService
): List<EpisodePlayedRecord>? {
    // getInt returns 0 for missing keys, so a request without a page size reads nothing.
    val offset = options.getInt("key_page_next_offset")
    val size = options.getInt("key_page_size")
    return if (size > 0) {
        service.episodeRecordsDB.podcastDao().loadRange(offset, size)
    } else {
        null
    }
}
