/*
 * Property delegate that keeps an Int under one key of the receiving Bundle; reading an absent key
 * returns defaultValue, which is -1 unless given.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleIntDelegate(key: String, defaultValue: Int = -1) :
    BundleDelegateBase<Int>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): Int {
        return thisRef.getInt(key, defaultValue)
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Int) {
        thisRef.putInt(key, value)
    }
}
