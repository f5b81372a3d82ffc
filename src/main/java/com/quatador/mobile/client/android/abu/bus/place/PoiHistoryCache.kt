/*
 * Keeps at most five POIData entries in HistoryCache. The serialized list is loaded from and saved
 * to AppPreferences.placeSearchHistory, and matches use a case-sensitive name test.
 */
package com.quatador.mobile.client.android.abu.bus.place

import cache.HistoryCache
import app.estimation.AppPreferences
import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.POIData
import java.lang.reflect.Type

class PoiHistoryCache : HistoryCache<POIData>() {

    /**
     * A subclass is required so TypeToken can capture the ArrayList<POIData> type argument, which
     * a plain class literal loses to erasure.
     */
    private class PoiListTypeToken : TypeToken<ArrayList<POIData>>()

    private val type = PoiListTypeToken().type

    override fun getItemType(): Type {
        return type
    }

    override fun getMaxCount(): Int {
        return 5
    }

    override fun loadHistory(): String {
        return AppPreferences.placeSearchHistory
    }

    override fun saveHistory(newPreference: String) {
        AppPreferences.placeSearchHistory = newPreference
    }

    override fun isMatch(thisItem: POIData, query: String): Boolean {
        // The match is case-sensitive, so "Bus" does not match "bus". An empty query matches every
        // item, because contains("") is true.
        return thisItem.name.contains(query, false)
    }
}
