/*
 * Property delegate that keeps a Parcelable of type T under one key of the receiving Bundle.
 */
package app.bus.contract

import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KProperty

class BundleParcelableDelegate<T : Parcelable>(key: String, defaultValue: T? = null) :
    BundleDelegateBase<T?>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): T? {
        // Reads straight from the Bundle and gives null when the key is absent.
        return thisRef.getParcelable(key)
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: T?) {
        thisRef.putParcelable(key, value)
    }
}
