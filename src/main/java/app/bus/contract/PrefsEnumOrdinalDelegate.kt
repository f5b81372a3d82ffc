/*
 * Property delegate that stores an enum in SharedPreferences as its ordinal Int.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsEnumOrdinalDelegate<T : Enum<T>>(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: T
) : ReadWriteProperty<Any, T> {
    /**
     * Only the position is stored, so reordering or inserting constants changes what saved values
     * decode to; declaringJavaClass finds the enum class even for constants that have bodies.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val ordinal = prefsProvider().getInt(key, defaultValue.ordinal)
        // Falls back to the default when the stored ordinal is out of range
        return defaultValue.declaringJavaClass.enumConstants?.getOrNull(ordinal) ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
        prefsProvider().edit().putInt(key, value.ordinal).apply()
}
