/*
 * Property delegate that keeps a CharSequence array under one key of the receiving Bundle.
 */
package app.bus.contract

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleCharSequenceArrayDelegate(key: String, defaultValue: Array<CharSequence> = arrayOf()) :
    BundleDelegateBase<Array<CharSequence>>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): Array<CharSequence> {
        // When the key is missing, every read returns the same defaultValue array instance, so
        // changes made to it show up in later reads.
        return thisRef.getCharSequenceArray(key) ?: defaultValue
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Array<CharSequence>) {
        thisRef.putCharSequenceArray(key, value)
    }
}
