/*
 * Bridges the library's request callback to a coroutine by resuming the waiting continuation with
 * Success on success, or with Fail carrying the error code and message.
 */
package app.debug

import com.quatador.mobile.shadowfax.IRequestCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Handles callback pass-through
 */
class ResumingRequestCallback(
    private val continuation: Continuation<ApiResult<Unit>>,
) : IRequestCallback {
    override fun onError(
        @IRequestCallback.RequestErrorCode requestErrorCode: Int,
        errorMsg: String,
    ) {
        // A continuation resumes only once, so a second callback on this instance would throw.
        continuation.resume(ApiResult.Fail(requestErrorCode, errorMsg))
    }

    override fun onSuccess() {
        continuation.resume(ApiResult.Success(Unit))
    }
}
