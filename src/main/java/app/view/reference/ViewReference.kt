/*
 * Mutable nullable holder; clear resets it so that the delegate's next read recreates the value.
 */
package app.view.reference

open class ViewReference<T>(var value: T? = null) {
    fun clear() {
        value = null
    }
}
