/*
 * Creates plain references that nothing clears on its own.
 */
package app.view.reference

class EmptyViewReferenceFactory<T> : ViewReferenceFactory<T> {
    override fun create(): ViewReference<T> {
        return ViewReference()
    }
}
