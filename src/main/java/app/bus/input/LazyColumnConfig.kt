/*
 * Optional overrides for a lazy column's modifier, scroll state and content padding; a null field
 * means that override is not set.
 */
package app.bus.input

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier

data class LazyColumnConfig(
    val modifier: Modifier? = null,
    val scrollState: LazyListState? = null,
    val contentPadding: PaddingValues? = null
)
