/*
 * Property delegate that stores an enum in SharedPreferences by its title string and maps that
 * title back to a constant on read.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsEnumNameDelegate<T>(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultProvider: () -> T
) : ReadWriteProperty<Any, T> where T : Enum<T>, T : Titled {
    /**
     * defaultProvider runs on every read; a stored title that matches no constant, for example
     * after a rename, yields the default, and if two constants share a title the first declared
     * one wins.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val defaultValue = defaultProvider()
        return prefsProvider().getString(key, defaultValue.title)
            ?.let { title -> defaultValue.javaClass.enumConstants.firstOrNull { it.title == title } }
            ?: defaultValue
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
        prefsProvider().edit().putString(key, value.title).apply()
}
