/*
 * Stores place search history for POIData entries in the place-search preference string. It gives
 * the SearchHistory base the read and write for that string, a limit of five, a Gson list type and
 * a name match.
 */
package com.quatador.mobile.client.android.abu.bus.place

import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.POIData
import ib.SearchHistory
import app.estimation.AppPreferences
import java.lang.reflect.Type

class LocalPlaceSearchHistory: SearchHistory<POIData>() {
    override fun getPreference(): String = AppPreferences.getPlaceSearchHistory()

    override fun setPreference(newPreference: String) {
        AppPreferences.setPlaceSearchHistory(newPreference)
    }

    override val maxItems: Int = 5

    /**
     * The anonymous TypeToken subclass keeps the generic ArrayList<POIData> type at runtime, so
     * Gson can rebuild typed items instead of plain maps.
     */
    override val itemType: Type = object: TypeToken<ArrayList<POIData>>() {}.type

    override fun matchesQuery(thisItem: POIData, query: String): Boolean {
        // The substring test is case-sensitive, and an empty query matches every item because
        // contains("") is true.
        return thisItem.name.contains(query)
    }

}
