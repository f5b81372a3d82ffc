/*
 * Keeps the route-search history as a list of integer values, capped at five, stored as a string
 * under the routeSearchHistory preference key.
 */
package com.quatador.mobile.client.android.abu.bus.search.result

import com.google.gson.reflect.TypeToken
import history.HistoryPreference
import app.estimation.AppPreferences
import java.lang.reflect.Type

class SearchPreference : HistoryPreference<Int>() {
    /**
     * The TypeToken subclass keeps the ArrayList<Int> element type available at runtime, which
     * Gson needs to handle a generic list.
     */
    private class IntListTypeToken : TypeToken<ArrayList<Int>>()

    private val listType: Type = IntListTypeToken().type
    private val maxItemCount: Int = 5

    override fun getMaxItems(): Int {
        return maxItemCount
    }

    override fun getType(): Type {
        return listType
    }

    override fun matchesValue(value: Int, query: String): Boolean {
        // A non-numeric query such as "30a" becomes -1, so it matches only a stored value of -1.
        val filterRouteId = try {
            Integer.parseInt(query)
        } catch (e: Exception) {
            -1
        }
        return value == filterRouteId
    }

    override fun getKey(): String {
        return AppPreferences.routeSearchHistory
    }

    override fun setPreference(newPreference: String) {
        AppPreferences.routeSearchHistory = newPreference
    }
}
