/*
 * Wraps a cancellation callback so that it runs at most once.
 */
package app.coroutines

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal class OnceCancelHandler(
    private val handler: (Throwable) -> Unit,
) : NotificationData() {
    /**
     * Read and written only through invokedUpdater, which finds it by the name "_invoked", so
     * renaming the field breaks the updater.
     */
    @Volatile
    @Suppress("unused")
    private var _invoked = 0

    override val isOnce: Boolean
        get() = true

    override fun cancel(e: Throwable) {
        // The 0-to-1 compare-and-set lets exactly one caller through, even when calls race.
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            handler(e)
        }
    }

    companion object {
        private val invokedUpdater: AtomicIntegerFieldUpdater<OnceCancelHandler> =
            AtomicIntegerFieldUpdater.newUpdater(OnceCancelHandler::class.java, "_invoked")
    }
}
