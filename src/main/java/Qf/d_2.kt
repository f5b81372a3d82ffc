package Qf

import kotlin.reflect.KProperty

/**
 * Read-write contract, adding setValue for var properties.
 */
interface d_2<in T, V> : c_2<T, V> {

    override public operator fun getValue(thisRef: T, property: KProperty<*>): V

    public operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
