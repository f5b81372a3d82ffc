/*
 * Declares the getter operator that a read-only delegated property needs.
 */
package Qf

import kotlin.reflect.KProperty

interface ReadOnlyProperty<in T, out V> {

    public operator fun getValue(thisRef: T, property: KProperty<*>): V
}
