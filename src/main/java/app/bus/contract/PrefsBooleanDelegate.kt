/*
 * Property delegate that maps a Boolean onto one SharedPreferences key and ignores the object it
 * is declared on.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsBooleanDelegate(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: Boolean
) : ReadWriteProperty<Any, Boolean> {
    /**
     * prefsProvider is called on every access, so the preferences instance is looked up when the
     * property is used, not when the delegate is built.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
        return prefsProvider().getBoolean(key, defaultValue)
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
        prefsProvider().edit().putBoolean(key, value).apply()
}
