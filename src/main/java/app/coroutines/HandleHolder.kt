/*
 * Wraps a single Handle in an immutable holder object.
 */
package app.coroutines

internal class HandleHolder(
    val handle: Handle,
)
