/*
 * Keeps one Region in AppPreferences as Gson JSON, together with the time it was saved, and serves
 * it back for six hours. saveRegion overwrites both values. getCachedRegion returns null once the
 * entry is older than that, or when the stored JSON fails to parse.
 */
package com.quatador.mobile.client.android.abu.bus.core.region

import app.estimation.AppPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.Region

class RegionCache {
    private val gson = Gson()

    fun getCachedRegion(currentTime: Long): Region? {
        val preference = AppPreferences

        // Check if the cache is expired
        val expiredSec = currentTime - preference.userRegionSaveMillis
        // The gap is measured in milliseconds: 6*60*60*1000 = 21,600,000. A region saved at time 0
        // is still returned at 21,600,000 but not at 21,600,001.
        if (expiredSec > 6 * 60 * 60 * 1000) {
            return null
        }

        return try {
            val jsonString = preference.userRegion
            gson.fromJson<Region>(jsonString, object : TypeToken<Region>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    fun saveRegion(userRegion: Region, currentTime: Long) {
        val preference = AppPreferences
        val jsonString = gson.toJson(userRegion)
        preference.userRegion = jsonString
        preference.userRegionSaveMillis = currentTime
    }

    companion object
}
