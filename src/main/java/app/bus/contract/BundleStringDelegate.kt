/*
 * Property delegate that keeps a String under one key of the receiving Bundle.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleStringDelegate(key: String, defaultValue: String = "") :
    BundleDelegateBase<String>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): String {
        // The two-argument getString returns defaultValue, an empty string unless given, when the
        // key is absent or maps to null.
        return thisRef.getString(key, defaultValue)
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: String) {
        thisRef.putString(key, value)
    }
}
