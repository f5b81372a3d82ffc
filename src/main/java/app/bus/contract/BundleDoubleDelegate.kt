/*
 * Property delegate that keeps a Double under one key of the receiving Bundle; callers must pass
 * the default, which is returned when the key is absent.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleDoubleDelegate(key: String, defaultValue: Double) :
    BundleDelegateBase<Double>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): Double {
        return thisRef.getDouble(key, defaultValue)
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Double) {
        thisRef.putDouble(key, value)
    }
}
