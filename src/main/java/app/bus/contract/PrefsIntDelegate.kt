/*
 * Property delegate that maps an Int onto one SharedPreferences key, looking up the preferences
 * through prefsProvider on each get and set; writes go through apply(), so they are not flushed
 * synchronously.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsIntDelegate(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: Int
) : ReadWriteProperty<Any, Int> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Int {
        return prefsProvider().getInt(key, defaultValue)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
        prefsProvider().edit().putInt(key, value).apply()
    }
}
