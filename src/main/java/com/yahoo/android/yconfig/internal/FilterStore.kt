/*
 * Keeps string filters in an in-memory Hashtable that mirrors a private SharedPreferences file
 * named "YCONFIG_FILTER", loading the stored pairs once at construction, after which saveFilter
 * and clear update both copies.
 */
package com.yahoo.android.yconfig.internal

import android.content.Context
import android.content.SharedPreferences
import java.util.Hashtable
import util.ConfigUtils

class FilterStore(private val mAppContext: Context) {
    var filterCache: Hashtable<String, String?>
        private set

    init {
        filterCache = readCache()
    }

    /**
     * A getter, so the preferences are looked up again on each access.
     */
    private val preferences: SharedPreferences
        get() = mAppContext.getSharedPreferences("YCONFIG_FILTER", Context.MODE_PRIVATE)

    private fun readCache(): Hashtable<String, String?> {
        val cache = Hashtable<String, String?>()
        @Suppress("UNCHECKED_CAST")
        val registeredSdks = preferences.all as Map<String, String?>
        cache.putAll(registeredSdks)
        return cache
    }

    fun clear() {
        filterCache.clear()
        // commit writes synchronously, unlike the apply in saveFilter.
        preferences.edit().clear().commit()
    }

    fun saveFilter(key: String, value: String?) {
        // An empty key or value changes neither copy.
        if (ConfigUtils.isEmpty(key) || ConfigUtils.isEmpty(value)) return
        filterCache[key] = value
        preferences.edit().putString(key, value).apply()
    }
}
