/*
 * Property delegate that maps a set of strings onto one SharedPreferences key and looks up the
 * preferences on every access.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsStringSetDelegate(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: Set<String>
) : ReadWriteProperty<Any, Set<String>> {
    // Returns a copy so callers never mutate the set held by SharedPreferences
    override fun getValue(thisRef: Any, property: KProperty<*>): Set<String> {
        // An absent key yields a copy of defaultValue; the empty-set fallback is used only if
        // getStringSet itself returns null.
        return prefsProvider().getStringSet(key, defaultValue)?.toMutableSet() ?: mutableSetOf()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Set<String>) =
        prefsProvider().edit().putStringSet(key, value).apply()
}
