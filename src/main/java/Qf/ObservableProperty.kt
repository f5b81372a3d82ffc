/*
 * Holds one value behind Kotlin property delegation and lets subclasses veto or react to each
 * assignment: setValue asks beforeChange first, stores the value only on true, then calls
 * afterChange with the old and new values.
 */
package Qf

import kotlin.reflect.KProperty

abstract class ObservableProperty<V>(private var value: V) : ReadWriteProperty<Any?, V> {

    public override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }

    public override fun setValue(thisRef: Any?, property: KProperty<*>, newValue: V) {
        val oldValue = value
        // A rejected change keeps the old value and skips afterChange.
        if (!beforeChange(property, oldValue, newValue)) {
            return
        }

        value = newValue
        afterChange(property, oldValue, newValue)
    }

    protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean = true

    protected open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) {}

    override fun toString(): String = "ObservableProperty(value=$value)"

}
