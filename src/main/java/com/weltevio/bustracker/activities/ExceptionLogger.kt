/*
 * Coroutine exception handler that writes uncaught coroutine exceptions to the log under the route
 * activity's tag.
 */
package com.weltevio.bustracker.activities

import com.yahoo.mobile.client.share.logging.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ExceptionLogger(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The coroutine context is ignored, so only the tag and the throwable reach the log.
        Log.l(RouteActivityV2.TAG, exception)
    }
}
