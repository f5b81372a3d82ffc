package app.util3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Launches [block] in this scope; a failure is logged instead of reaching the scope's handler.
 */
fun CoroutineScope.launchSafely(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineUtils.safeLaunch(this, block)
