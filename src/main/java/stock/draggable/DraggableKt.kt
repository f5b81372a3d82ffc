/*
 * Composable helpers connect a lazy list's rows to a StockDraggableListState.
 * rememberDragDropListState creates one state per composition. detectDraggableAfterLongPress sends
 * long-press drag events into that state in order: startDrag, then onDrag repeatedly, then
 * endDrag. Draggable draws each row and offsets the row whose index equals the state's
 * targetIndex.
 */
package stock.draggable

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import util.dpToPx

@Composable
fun Draggable(
    dragDropListState: StockDraggableListState,
    modifier: Modifier = Modifier,
    index: Int? = null,
    content: @Composable BoxScope.(isDragging: Boolean) -> Unit,
) {
    val thisIndex = index
    // A row given no index never matches targetIndex, so it is never drawn as dragged.
    val isDragged = thisIndex != null && dragDropListState.targetIndex == thisIndex
    // The displacement is rounded to whole pixels, so 12.6 becomes 13; rows that are not dragged
    // get 0.
    val displacement = dragDropListState.itemDisplacement.roundToInt().takeIf { isDragged } ?: 0
    // The dragged row follows the pointer and is drawn above its neighbours. It leaves out the
    // caller's modifier, the placement animation, which would pull it away from the pointer.
    val draggedModifier = if (isDragged) {
        Modifier
            .graphicsLayer {
                translationY = displacement.toFloat()
            }
            .zIndex(1f)
    } else modifier
            .zIndex(0f)

    Box(modifier = draggedModifier) {
        content(isDragged)
    }
}

/**
 * Starts dragging the item with [key] in [state] after a long press and forwards the drag to [state].
 */
fun Modifier.detectDraggableAfterLongPress(
    state: StockDraggableListState,
    key: Any?,
    onDragStart: () -> Unit,
): Modifier = then(
    Modifier.pointerInput(Unit) {
        // Both the end and the cancel of a drag call endDrag, which clears the drag and stops
        // autoscroll.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                onDragStart()
                state.startDrag(key)
            },
            onDragEnd = {
                state.endDrag()
            },
            onDragCancel = {
                state.endDrag()
            },
            onDrag = { change, offset ->
                state.onDrag(offset)
                change.consume()
            }
        )
    }
)

@Composable
fun rememberDragDropListState(
    listState: LazyListState = rememberLazyListState(),
    onMove: (Int, Int) -> Unit,
): StockDraggableListState {
    val scope = rememberCoroutineScope()
    // The pixel value of 20.dp becomes maxScrollPerFrame, the largest autoscroll step.
    val density = dpToPx(20.dp)

    // With no keys, remember keeps the first listState, scope and onMove for as long as this stays
    // in the composition.
    return remember {
        StockDraggableListState(listState, scope, density, onMove)
    }
}
