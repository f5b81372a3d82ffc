/*
 * Property delegate that keeps a Serializable under one key of the receiving Bundle.
 */
package app.bus.contract

import android.os.Bundle
import java.io.Serializable
import kotlin.reflect.KProperty

class BundleSerializableDelegate(key: String, defaultValue: Serializable?) :
    BundleDelegateBase<Serializable?>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): Serializable? {
        // Falls back to the caller-supplied defaultValue, which may itself be null, when nothing
        // is stored.
        return thisRef.getSerializable(key) ?: defaultValue
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Serializable?) {
        thisRef.putSerializable(key, value)
    }
}
