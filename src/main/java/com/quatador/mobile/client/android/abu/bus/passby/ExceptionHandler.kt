/*
 * Supplies a coroutine context element that receives uncaught coroutine exceptions and discards
 * them, since handleException has an empty body.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registering under CoroutineExceptionHandler.Key lets coroutines find this element in their
 * context.
 */
class ExceptionHandler(key: CoroutineExceptionHandler.Key): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {}
}
