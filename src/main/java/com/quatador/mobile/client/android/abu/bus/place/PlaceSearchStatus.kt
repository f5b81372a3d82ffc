/*
 * Immutable snapshot of a place search as the view model publishes it: result items, a loading
 * flag, an optional error state and the action shown with them.
 */
package com.quatador.mobile.client.android.abu.bus.place

import app.bus.route.RouteSearchUiState
import app.collections.CollectionUtils
import app.collections.ItemList
import app.resources2.ResourceIds2

data class PlaceSearchStatus(
        val result: ItemList<PlaceItem>,
        val loading: Boolean,
        val errorCode: PlaceSearchState?,
        val action: RouteSearchUiState,
) {
    companion object {
        /**
         * Starting state with no results, no loading, no error and the search action text.
         */
        fun getInitialStatus() = PlaceSearchStatus(
                CollectionUtils.emptyItemList(),
                false,
                null,
                RouteSearchUiState.SimpleRouteState(ResourceIds2.searchActionText)
        )
    }
}
