/*
 * Property delegate that maps a Long onto one SharedPreferences key, looking up the preferences
 * through prefsProvider on each get and set; writes go through apply(), so they are not flushed
 * synchronously.
 */
package app.bus.contract

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefsLongDelegate(
    private val prefsProvider: () -> SharedPreferences,
    private val key: String,
    private val defaultValue: Long
) : ReadWriteProperty<Any, Long> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Long {
        return prefsProvider().getLong(key, defaultValue)
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
        prefsProvider().edit().putLong(key, value).apply()
    }
}
