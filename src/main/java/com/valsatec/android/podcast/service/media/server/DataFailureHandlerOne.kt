/*
 * Turns an uncaught coroutine exception into a DATA_FAIL session event and closes the browse
 * request it was built for. The event bundle carries the media id and the throwable itself, which
 * must be serializable, and then the result is completed with null in place of a list.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class DataFailureHandlerOne(
    key: CoroutineExceptionHandler.Key,
    private val service: PodcastService,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    private val mediaId: String
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        service.mediaSession.apply {
            // Both steps are skipped when the session is inactive.
            if (isActive) {
                sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                    putString("key_media_id", mediaId)
                    putSerializable("key_media_error", exception)
                })
                result.sendResult(null)
            }
        }
    }
}
