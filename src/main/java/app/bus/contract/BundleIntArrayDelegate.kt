/*
 * Property delegate that keeps an IntArray under one key of the receiving Bundle; an absent key
 * yields defaultValue, which is an empty array unless given.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleIntArrayDelegate(key: String, defaultValue: IntArray = intArrayOf()) :
    BundleDelegateBase<IntArray>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): IntArray {
        return thisRef.getIntArray(key) ?: defaultValue
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: IntArray) {
        thisRef.putIntArray(key, value)
    }
}
