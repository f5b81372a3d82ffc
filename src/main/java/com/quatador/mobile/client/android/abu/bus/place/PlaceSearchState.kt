/*
 * Names the place search outcomes with nothing to show: no remote match, no history match, or a
 * remote error.
 */
package com.quatador.mobile.client.android.abu.bus.place

enum class PlaceSearchState {
    PLACE_SEARCH_NO_REMOTE_RESULT,
    PLACE_SEARCH_NO_HISTORY_RESULT,
    PLACE_SEARCH_REMOTE_ERROR
}
