package telemetry.span

import java.io.Closeable

/**
 * Closeable source that [StatusListener]s can be added to.
 */
interface StatusSource : Closeable {
    /**
     * Adds a [StatusListener].
     */
    fun addListener(listener: StatusListener)

    /**
     * Declared separately from close(), which is inherited from Closeable.
     */
    fun flush()
}
