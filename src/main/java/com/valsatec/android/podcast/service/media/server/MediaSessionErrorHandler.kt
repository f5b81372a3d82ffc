/*
 * Turns any uncaught exception in the coroutine it is installed on into a
 * PLAYER_ERROR_TYPE_UNEXPECTED session event with no extras. The exception itself is neither
 * passed on nor rethrown.
 */
package com.valsatec.android.podcast.service.media.server

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Reports unexpected player errors as a media session event.
 */
class MediaSessionErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val service: PodcastService
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        service.mediaSession.sendSessionEvent("media.session.PLAYER_ERROR_TYPE_UNEXPECTED", null)
    }
}
