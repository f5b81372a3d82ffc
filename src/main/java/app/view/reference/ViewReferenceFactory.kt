/*
 * Supplies the holder that a delegate stores its value in, and so decides when that value is
 * cleared.
 */
package app.view.reference

interface ViewReferenceFactory<T> {
    fun create(): ViewReference<T>
}
