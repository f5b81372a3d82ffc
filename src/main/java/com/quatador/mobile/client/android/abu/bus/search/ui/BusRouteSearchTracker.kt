/*
 * Sends one named event for each search-screen user action through yi13nSend, each tagged with the
 * space id given at construction. Only search, history selection and city selection attach an
 * extra value; every other method sends the bare event name.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import app.analytics2.EventParam
import app.analytics2.SpaceId
import app.util3.yi13nSend

class BusRouteSearchTracker(
    private val spaceId: SpaceId,
) {
    /**
     * The query goes out unchanged under EventParam.KEYWORD; nothing here trims or filters it, so
     * an empty query is sent as is.
     */
    fun trackSearch(query: String) {
        yi13nSend("bus_route_search_search") {
            setSpaceId(spaceId)
            extras { put(EventParam.KEYWORD, query) }
        }
    }

    fun trackBookmark() {
        yi13nSend("bus_route_search_bookmark") {
            setSpaceId(spaceId)
        }
    }

    fun trackUnbookmark() {
        yi13nSend("bus_route_search_unbookmark") {
            setSpaceId(spaceId)
        }
    }

    fun trackSort() {
        yi13nSend("bus_route_sort") {
            setSpaceId(spaceId)
        }
    }

    fun trackDelete() {
        yi13nSend("bus_route_search_delete") {
            setSpaceId(spaceId)
        }
    }

    /**
     * The three history selectors share one event name and differ only in the TYPE extra, so
     * reports have to split them by that value.
     */
    fun trackSelectHistoryMap() {
        yi13nSend("bus_route_search_select_history") {
            setSpaceId(spaceId)
            extras { put(EventParam.TYPE, "map") }
        }
    }

    fun trackSelectHistoryTime() {
        yi13nSend("bus_route_search_select_history") {
            setSpaceId(spaceId)
            extras { put(EventParam.TYPE, "time") }
        }
    }

    fun trackSelectHistoryRoute() {
        yi13nSend("bus_route_search_select_history") {
            setSpaceId(spaceId)
            extras { put(EventParam.TYPE, "route") }
        }
    }

    fun trackSelectBookmark() {
        yi13nSend("bus_route_search_select_bookmark") {
            setSpaceId(spaceId)
        }
    }

    fun trackSelectSuggestion() {
        yi13nSend("bus_route_search_select_suggestion") {
            setSpaceId(spaceId)
        }
    }

    fun trackSwitchKeyboard() {
        yi13nSend("bus_route_switch_keyboard") {
            setSpaceId(spaceId)
        }
    }

    /**
     * Unlike the history methods, the TYPE value comes from the caller and is passed through
     * unchecked.
     */
    fun trackSelectCity(type: String) {
        yi13nSend("route_select_city") {
            setSpaceId(spaceId)
            extras { put(EventParam.TYPE, type) }
        }
    }
}
