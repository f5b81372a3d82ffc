/*
 * Lazily builds a value with initializer and keeps it in one reference from the factory; after
 * that reference is cleared, the next read rebuilds the value.
 */
package app.view.reference

import kotlin.reflect.KProperty

open class ViewReferenceDelegate<T>(
    private val viewReferenceFactory: ViewReferenceFactory<T> = EmptyViewReferenceFactory(),
    private val initializer: () -> T
) {

    private var cachedReference: ViewReference<T>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val currentReference = cachedReference ?: viewReferenceFactory.create().also { cachedReference = it }

        return currentReference.value ?: initializer().also { currentReference.value = it }
    }
}
