/*
 * Bundles a ViewState, an optional ItemList of data and a hasMoreData flag.
 */
package app.ui2

import app.collections.ItemList

data class StreamState<Data>(
    val viewState: ViewState,
    val data: ItemList<Data>?,
    val hasMoreData: Boolean
)
