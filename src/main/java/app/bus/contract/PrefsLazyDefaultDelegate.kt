/*
 * Property delegate that keeps an enum in SharedPreferences under its constant name, fetching the
 * preferences and the default afresh on each access.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Stores an enum constant by name; a missing or unknown name reads as the default.
 */
class PrefsLazyDefaultDelegate<T : Enum<T>>(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultProvider: () -> T,
) : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val stored = prefsProvider().getString(key, null)
        if (stored != null) {
            val default = defaultProvider()
            // The match is by name, so after a constant is renamed its old stored name reads as
            // the default.
            return default.javaClass.enumConstants?.firstOrNull { it.name == stored } ?: default
        }
        return defaultProvider()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
        prefsProvider().edit().putString(key, value.name).apply()
}
