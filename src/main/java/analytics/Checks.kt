/*
 * Null helpers: fail with a message, or fall back to a default.
 */
package analytics

internal object Checks {
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)

    @JvmStatic
    fun <T> firstNonNull(first: T?, second: T): T = first ?: second
}
