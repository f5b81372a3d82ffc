/*
 * Stores and restores one PlaceData in a SharedPreferences file chosen by a DirectionSlot.
 * setSource must run first, because until it does, load returns null and save does nothing.
 */
package app.map

import android.content.Context
import android.content.SharedPreferences
import context.ApplicationContextRegistry

class PlaceStorage {
    private val context: Context = ApplicationContextRegistry.applicationContext
    private var key: String? = null
    private var preferences: SharedPreferences? = null

    fun load(): PlaceData? {
        val prefs = preferences ?: return null
        val prefix = key ?: return null
        return PlaceData.load(prefs, prefix)
    }

    fun save(placeData: PlaceData) {
        val prefs = preferences ?: return
        val prefix = key ?: return
        placeData.saveTo(prefs, prefix)
    }

    /**
     * Passing null clears the key but keeps the last opened preferences, so load and save stop
     * working until the next non-null slot.
     */
    fun setSource(source: DirectionSlot?) {
        key = source?.key
        source?.group?.let { group ->
            preferences = context.getSharedPreferences(group, Context.MODE_PRIVATE)
        }
    }
}
