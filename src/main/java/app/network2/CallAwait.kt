/*
 * Turns an OkHttp call into a suspend function that resolves to the response body text. A cancel
 * handler is registered before the call is enqueued, so cancelling the coroutine cancels the call.
 * The async callback then resumes the coroutine either with the body string or with an exception.
 */
package app.network2

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Callback
import okhttp3.Response

/**
 * Any throwable from cancel is swallowed, so the cancellation path never throws.
 */
private fun registerCancelHandler(call: okhttp3.Call, continuation: CancellableContinuation<*>) {
    continuation.invokeOnCancellation {
        try {
            call.cancel()
        } catch (ex: Throwable) {
            // Ignore cancel exception
        }
    }
}

suspend fun okhttp3.Call.await(): String {
    return suspendCancellableCoroutine { continuation ->

        registerCancelHandler(this, continuation)

        enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // A failure reported after the coroutine was cancelled is dropped instead of
                // resumed.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {

                val resValue = response.body
                try {
                    // A non-2xx status or a missing body becomes an HttpException with the code
                    // and any readable body text. Reading the body can throw IOException, which
                    // resumes the coroutine with that exception.
                    if (response.isSuccessful && resValue != null) {

                        continuation.resume(resValue.string())

                    } else continuation.resumeWithException(HttpException(response.code, resValue?.string()))
                } catch (e: IOException) {
                    continuation.resumeWithException(e)
                }

            }
        })

    }
}
