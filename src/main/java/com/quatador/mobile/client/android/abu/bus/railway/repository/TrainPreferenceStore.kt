/*
 * Stores at most five train search history entries as a serialized string in AppPreferences,
 * through the shared history store logic.
 */
package com.quatador.mobile.client.android.abu.bus.railway.repository

import com.google.gson.reflect.TypeToken
import history.HistoryPreferenceStore
import app.estimation.AppPreferences
import app.train.TrainSearchHistory
import java.lang.reflect.Type

/** 列車搜尋歷史紀錄 */
class TrainPreferenceStore : HistoryPreferenceStore<TrainSearchHistory>() {
    /**
     * The TypeToken subclass keeps the generic ArrayList<TrainSearchHistory> type, which erasure
     * would otherwise lose when deserializing.
     */
    class TrainListTypeToken : TypeToken<ArrayList<TrainSearchHistory>>()

    override val type: Type = TrainListTypeToken().type

    override val maxSize: Int = 5

    override fun loadPreference(): String = AppPreferences.trainSearchHistory

    override fun savePreference(newPreference: String) {
        AppPreferences.trainSearchHistory = newPreference
    }

    /**
     * Returns false for every item, so no entry ever matches a text query.
     */
    override fun matches(thisItem: TrainSearchHistory, query: String): Boolean = false
}
