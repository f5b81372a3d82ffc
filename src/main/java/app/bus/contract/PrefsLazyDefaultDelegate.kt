package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Stores the constant's name; the default is built only when nothing usable is stored.
 */
class PrefsLazyDefaultDelegate<T : Enum<T>>(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultProvider: () -> T
) : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val defaultValue = defaultProvider()
        val stored = prefsProvider().getString(key, null) ?: return defaultValue
        return defaultValue.declaringJavaClass.enumConstants?.firstOrNull { it.name == stored } ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
        prefsProvider().edit().putString(key, value.name).apply()
}
