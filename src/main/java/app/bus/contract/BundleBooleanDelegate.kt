/*
 * Property delegate that keeps a Boolean under one key of the Bundle it is read from; an absent
 * key yields defaultValue, which is false unless given.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleBooleanDelegate(key: String, defaultValue: Boolean = false) :
    BundleDelegateBase<Boolean>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): Boolean {
        return thisRef.getBoolean(key, defaultValue)
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Boolean) {
        thisRef.putBoolean(key, value)
    }
}
