/*
 * Property delegate that keeps an ArrayList of Parcelable T under one key of the receiving Bundle.
 */
package app.bus.contract

import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KProperty

class BundleParcelableListDelegate<T : Parcelable>(
    key: String,
    defaultValue: ArrayList<T> = arrayListOf()
) : BundleDelegateBase<ArrayList<T>>(key, defaultValue) {

    override fun getValue(thisRef: Bundle, property: KProperty<*>): ArrayList<T> {
        // A missing key returns the defaultValue list itself rather than a new one, so items added
        // to it persist across reads.
        return thisRef.getParcelableArrayList(key) ?: defaultValue
    }

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: ArrayList<T>) {
        thisRef.putParcelableArrayList(key, value)
    }
}
