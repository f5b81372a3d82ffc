/*
 * A coroutine exception handler that is keyed by the context key given to its constructor and
 * discards every uncaught exception passed to it.
 */
package com.quatador.mobile.client.android.abu.bus.nearby.viewmodel

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class EstimationErrorHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Failures of the estimation updates are ignored
    }
}
