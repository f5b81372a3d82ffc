/*
 * Two equal-width scrolling lists side by side, at most 320 dp tall: regions on the left, stations
 * on the right. Each list marks one index, and a tap calls back with that item's index and label.
 * Neither list stores a choice of its own, so the caller must pass the new indexes and station
 * list back for the marks to move.
 */
package widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import bus.theme.LocalBusColors
import kotlinx.collections.immutable.ImmutableList

/**
 * Regions on the left and the stations of the chosen region on the right; the chosen region and
 * the focused station are marked and scrolled into view.
 */
@Composable
fun RailwayRegionStationGuidanceLayout(
    regions: ImmutableList<String>,
    selectedRegionIndex: Int,
    onRegionSelected: (Int, String) -> Unit,
    stations: ImmutableList<String>,
    focusedStationIndex: Int,
    onStationFocused: (Int, String) -> Unit,
) {
    // heightIn caps the row, so a long list scrolls inside 320 dp rather than growing.
    Row(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        Choices(Modifier.weight(1f), regions, selectedRegionIndex, onRegionSelected)
        Choices(Modifier.weight(1f), stations, focusedStationIndex, onStationFocused)
    }
}

@Composable
private fun Choices(modifier: Modifier, labels: ImmutableList<String>, selected: Int, onChoose: (Int, String) -> Unit) {
    // Each list remembers its own scroll position.
    val state = rememberLazyListState()
    // Runs again when the labels or the index change, scrolling the marked item to the top; an
    // index outside the list, such as -1, leaves the position alone.
    LaunchedEffect(labels, selected) { if (selected in labels.indices) state.scrollToItem(selected) }
    LazyColumn(modifier, state = state) {
        itemsIndexed(labels) { index, label ->
            val chosen = index == selected
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth()
                    .background(if (chosen) LocalBusColors.current.divider else LocalBusColors.current.divider.copy(alpha = 0f))
                    .clickable { onChoose(index, label) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                color = if (chosen) LocalBusColors.current.primary else LocalBusColors.current.textPrimary,
            )
        }
    }
}
