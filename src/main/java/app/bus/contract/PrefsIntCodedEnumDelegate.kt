/*
 * Property delegate that stores an enum in SharedPreferences by its integer code, written as a
 * string.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsIntCodedEnumDelegate<T>(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: T
) : ReadWriteProperty<Any, T> where T : Enum<T>, T : Coded {
    // The code is stored as a string and matched back against the enum's constants
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // A stored string that is not a number, such as "x", or a number like 7 that no constant
        // uses, both give defaultValue; the key must hold a string, because getString on an Int
        // entry throws.
        return prefsProvider().getString(key, defaultValue.code.toString())
            ?.toIntOrNull()?.let { code -> defaultValue.javaClass.enumConstants.firstOrNull { it.code == code } } ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
        prefsProvider().edit().putString(key, value.code.toString()).apply()
}
