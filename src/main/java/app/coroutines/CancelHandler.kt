/*
 * Wraps a cancellation callback that runs every time cancel is called.
 */
package app.coroutines

internal class CancelHandler(
    private val handler: (Throwable) -> Unit,
) : NotificationData() {
    override val isOnce: Boolean
        get() = false

    override fun cancel(e: Throwable) {
        handler(e)
    }
}
