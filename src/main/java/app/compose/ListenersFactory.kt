/*
 * Supplies the null default value for the listeners composition local.
 */
package app.compose

internal object ListenersFactory : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
