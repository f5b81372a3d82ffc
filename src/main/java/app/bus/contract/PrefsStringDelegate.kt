/*
 * Property delegate that maps a String onto one SharedPreferences key and looks up the preferences
 * on every access.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsStringDelegate(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: String
) : ReadWriteProperty<Any, String> {

    override fun getValue(thisRef: Any, property: KProperty<*>): String {
        // The elvis covers getString returning null, so readers get a non-null String in every
        // case.
        return prefsProvider().getString(key, defaultValue) ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
        prefsProvider().edit().putString(key, value).apply()
}
