package app.util3

import app.logging.AppLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Return a [CoroutineExceptionHandler] which logs any exceptions encountered by the coroutine without crashing the application.
 *
 * You can instantiate a [CoroutineScope] with this exception handler to make the run-time behaviour identical for all dispatchers.
 * For most use cases, you can use [launchSafely] directly.
 */
private fun createExceptionHandler(tag: String = "ExceptionHandler") = object :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    // Cancellation exceptions never reach this handler, only uncaught failures.
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // The default tag is used because launchSafely passes none.
        AppLogger.error(tag, "[Caught Coroutine exception]: ${AppLogger.stackTraceOf(exception)}")
    }
}

/**
 * Launch a coroutine with an exception handler which either logs exceptions or calls [onError] for every exception.
 *
 * This means the coroutine will not crash the whole application.
 */
fun CoroutineScope.launchSafely(
    onError: ((Throwable) -> Unit)? = null,
    executable: suspend CoroutineScope.() -> Unit,
): Job {
    // A given onError replaces the logging entirely, so nothing is logged for it.
    val exceptionHandler =
        if (onError != null) {
            object :
                AbstractCoroutineContextElement(CoroutineExceptionHandler),
                CoroutineExceptionHandler {
                override fun handleException(
                    context: CoroutineContext,
                    exception: Throwable,
                ) {
                    onError(exception)
                }
            }
        } else {
            createExceptionHandler()
        }
    // The handler is used only when this launch is a root coroutine or a SupervisorJob child.
    // Otherwise the exception goes to the parent job.
    return launch(exceptionHandler) { executable() }
}

/**
 * Get a [CoroutineContext] which logs any exceptions encountered by the coroutine without crashing the application.
 *
 * You can instantiate a [CoroutineScope] with this context to make the run-time behaviour identical for all dispatchers.
 * For most use cases, you can use [launchSafely] directly.
 */
fun CoroutineDispatcher.getSafeContext(): CoroutineContext = this + createExceptionHandler()

object CoroutineUtils {
    fun launch(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block)

    fun launchCatching(
        scope: CoroutineScope,
        onError: (Throwable) -> Unit,
        block: suspend CoroutineScope.() -> Unit
    ): Job = scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onError(e)
        }
    }

    fun safeLaunch(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
        launchCatching(scope, { AppLogger.errorThrowable("CoroutineUtils", it) }, block)
}
