/*
 * Shows a dialog where the user reorders trackers by dragging a handle on each row, then reports
 * the new order. TrackerSortDialog copies the incoming trackers into a state list of
 * SortableTrackerModel entries, each remembering its starting position. The drag state's move
 * callback shifts entries in that list, and the lazy column redraws from it. When the positive
 * button callback runs, onDismiss receives the starting positions in their current order.
 * TrackerSortCell draws one row with the tracker's name, route and drag handle.
 */
package app.tracker2

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import stock.draggable.StockDraggableListState as DragDropState
import stock.draggable.Draggable
import stock.draggable.detectDraggableAfterLongPress as draggableHandle
import stock.draggable.rememberDragDropListState as rememberDragState
import app.resources2.ColorResources
import app.resources2.ResourceIds2
import app.tracker.ui.TrackerModel
import app.tracker.ui.getRouteName
import app.tracker.ui.getTrackerActionName
import bus.theme.LocalBusColors
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import kotlinx.collections.immutable.ImmutableList
import resid.R

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackerSortDialog(
    originalTrackers: ImmutableList<TrackerModel>,
    onDismiss: (List<Int>, Boolean) -> Unit
) {
    // remember has no keys, so the list is built once from the first originalTrackers and later
    // changes to that argument are ignored while this stays composed. Each entry's index is its
    // original position, so three trackers start as 0, 1, 2.
    val sortableTackers = remember {
        mutableStateListOf<SortableTrackerModel>().apply {
            originalTrackers.forEachIndexed { index, t -> add(SortableTrackerModel(t, index)) }
        }
    }
    // The entry is removed before it is inserted, so `to` counts positions after removal: [0,1,2]
    // moved from 0 to 2 becomes [1,2,0].
    val dragDropHelper = rememberDragState { from, to ->
        sortableTackers.apply { add(to, removeAt(from)) }
    }

    val context = LocalContext.current

    // The result maps each row to its original index, so [1,2,0] means the first row is the
    // tracker that started second. The Boolean is true only when result is non-null.
    LorsaLia(
        context.getString(ResourceIds2.SortTitle),
        context.getString(ResourceIds2.SortPositive),
        context.getString(ResourceIds2.SortNegative),
        null,
        onPositiveClicked = { result ->
            val sorts = sortableTackers.map { it.index }
            onDismiss(sorts, result != null)
        }
    ) { _, _, _, updateState ->
        updateState(Unit)
        // fill = false lets the list shrink to its rows instead of always taking the weighted
        // space. It shares the drag helper's list state, so dragging and scrolling act on one
        // list.
        LazyColumn(
            modifier = Modifier
                .background(colorResource(ColorResources.listBackground))
                .weight(1f, fill = false),
            state = dragDropHelper.listState
        ) {
            // Keys are original indices, which stay unique and fixed across moves, so
            // animateItemPlacement can animate a moved row to its new slot. Draggable gets the
            // row's current position.
            itemsIndexed(
                items = sortableTackers,
                key = { _, item -> item.index }) { index, item ->
                Draggable(dragDropHelper, Modifier.animateItemPlacement(), index) {
                    // The original index is passed as the drag key, matching the lazy item key.
                    TrackerSortCell(item.tracker, dragDropHelper, item.index)
                }
            }
        }
    }
}

/**
 * With dragState left null the row is drawn without a working drag handle.
 */
@Composable
private fun TrackerSortCell(
    tracker: TrackerModel,
    dragState: DragDropState? = null,
    key: Any? = null
) {
    val view = LocalView.current

    val name = tracker.getTrackerActionName()
    val route = tracker.getRouteName()

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(ColorResources.cellBackground))
                .padding(horizontal = 24.dp)
                .heightIn(min = 48.dp)
        ) {
            Column(modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
                Text(
                    name,
                    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                    color = LocalBusColors.current.textPrimary,
                    fontSize = 20.sp
                )
                Text(
                    route,
                    modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
                    color = LocalBusColors.current.textSecondary,
                    fontSize = 16.sp
                )
            }
            // Takes all spare width, pushing the handle icon to the row's end.
            Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
            // Only the handle starts a drag; without a drag state the icon is plain
            val handleModifier = if (dragState == null) {
                Modifier
            } else {
                // The lambda gives long-press haptic feedback through the current view.
                Modifier.draggableHandle(dragState, key) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                }
            }
            Icon(
                painterResource(R.drawable.ic_drag_handle),
                contentDescription = null,
                modifier = handleModifier.align(Alignment.CenterVertically),
                tint = LocalBusColors.current.icon
            )
        }
        // Drawn under every row, including the last.
        HorizontalDivider(thickness = 0.5.dp)
    }
}
