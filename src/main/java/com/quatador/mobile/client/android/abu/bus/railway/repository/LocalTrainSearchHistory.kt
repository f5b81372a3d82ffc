/*
 * Stores train search history as TrainSearchItem entries in the train-search preference string. It
 * uses the same five-item limit and Gson list-type pattern as the place history.
 */
package com.quatador.mobile.client.android.abu.bus.railway.repository

import com.google.gson.reflect.TypeToken
import ib.SearchHistory
import java.lang.reflect.Type
import app.estimation.AppPreferences
import ud.TrainSearchItem

class LocalTrainSearchHistory: SearchHistory<TrainSearchItem>() {
    override fun getPreference(): String = AppPreferences.getTrainSearchHistory()

    override fun setPreference(newPreference: String) {
        AppPreferences.setTrainSearchHistory(newPreference)
    }

    override val maxItems: Int = 5

    override val itemType: Type = object: TypeToken<ArrayList<TrainSearchItem>>() {}.type

    /**
     * This always returns false, so no stored item matches any query, including an empty one.
     */
    override fun matchesQuery(thisItem: TrainSearchItem, query: String): Boolean {
        return false
    }

}
