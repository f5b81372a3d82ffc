package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import app.common.ConnectivityUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import playback.MediaPlaybackController

/**
 * Data fetch error handler to record the error type in the bundle and send an empty result.
 */
class DataFetchErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val bundle: Bundle?,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * Runs for any uncaught exception; the exception is not stored, and a null bundle skips
     * tagging but the null result is still sent.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // bundle includes more details about data fetching error
        // put the error type into it
        bundle?.run {
            // Connectivity is checked at failure time: offline means NETWORK_NOT_AVAILABLE,
            // otherwise the failure is put down to the fetch itself.
            val dataFetchError: MediaPlaybackController.DataErrorType = if (!ConnectivityUtil.isConnectedNow) {
                MediaPlaybackController.DataErrorType.NETWORK_NOT_AVAILABLE
            } else {
                MediaPlaybackController.DataErrorType.DATA_FETCH_FAIL
            }
            putSerializable("key_data_fetch_error", dataFetchError)
        }

        // send result immediately
        result.sendResult(null)
    }
}
