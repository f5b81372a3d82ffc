/*
 * Keeps a search history of route numbers as Int items. It supplies the base SearchHistory with a
 * Gson list type, a cap of five entries, and storage in the AppPreferences.routeSearchHistory
 * string, and it matches a query only against the whole number.
 */
package com.quatador.mobile.client.android.abu.bus.search.result

import com.google.gson.reflect.TypeToken
import history.SearchHistory
import java.lang.reflect.Type
import app.estimation.AppPreferences

/**
 * Route search history.
 */
class RouteSearchHistory : SearchHistory<Int>() {
    private val type: Type = object : TypeToken<ArrayList<Int>>() {}.type
    private val maxSize: Int = 5

    override fun getType(): Type = type

    override fun getMaxSize(): Int = maxSize

    override fun matches(item: Int, query: String): Boolean = matchesNumber(item, query)

    override fun getPreference(): String = AppPreferences.routeSearchHistory

    override fun setPreference(newPreference: String) {
        AppPreferences.routeSearchHistory = newPreference
    }

    fun matchesNumber(
        i: Int,
        query: String,
    ): Boolean {
        // A query of "12" parses to 12 and matches only item 12. A query of "12a" or " 12" throws,
        // becomes -1, and so matches no non-negative item.
        val digits =
            try {
                query.toInt()
            } catch (e: Exception) {
                -1
            }
        return i == digits
    }
}
