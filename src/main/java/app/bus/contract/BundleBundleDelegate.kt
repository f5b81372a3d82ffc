/*
 * Property delegate that keeps a nested Bundle under one key of the receiving Bundle.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleBundleDelegate(key: String, defaultValue: Bundle? = null) :
    BundleDelegateBase<Bundle?>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): Bundle? {
        // Gives null when the key is absent or holds something other than a Bundle.
        return thisRef.getBundle(key)
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Bundle?) {
        thisRef.putBundle(key, value)
    }
}
