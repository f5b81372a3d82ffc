/*
 * Loads one page of search results for a media browser request. The page offset comes from the
 * caller's extras, and the next offset and the total are written back into that same bundle before
 * the items are sent.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import app.podcast.rawdata.PodcastApiClient

internal suspend fun loadSearchPage(extras: Bundle?,
                                    query: String,
                                    result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
    val offset = extras?.getInt("key_page_next_offset") ?: 0
    val searchResult = PodcastApiClient.getSearchResult(searchTerm = query, offset = offset)
    val episodes = searchResult.list
    // A missing or non-numeric next offset becomes -1, so "20" gives 20 and null gives -1.
    val nextOffset = searchResult.pagination.nextOffset?.toIntOrNull() ?: -1
    extras?.putInt("key_page_next_offset", nextOffset)
    extras?.putInt("key_pagination_results_total", searchResult.pagination.resultsTotal)
    result.sendResult(episodes.toMutableList<MediaBrowserCompat.MediaItem>())
}
