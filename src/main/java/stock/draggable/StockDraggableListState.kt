package stock.draggable

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

data class StockDraggableListState(
    val listState: LazyListState,

    private val scope: CoroutineScope,

    val maxScrollPerFrame: Float,

    private val onMove: (Int, Int) -> Unit, // invoked as we drag so rows will be reordered
) {
    // Item that was under the pointer when the drag started
    private var draggedItem by mutableStateOf<LazyListItemInfo?>(null)
    private var dragOffset: Float by mutableStateOf(0f)

    /**
     * Current index of the dragged row, following each move; null when no drag is running.
     */
    var targetIndex: Int? by mutableStateOf(null)

    val itemDisplacement: Float get() {
        val targetItem = this.targetItem ?: return 0F
        // Example: the row started at offset 100, the pointer moved 70, and its slot is now at
        // 160, so it is drawn 10 px below its slot.
        val d = (draggedItem?.offset ?: 0) + dragOffset - targetItem.offset
        return d // drag offset relative to the item's current slot
    }

    private var autoscrollJob: Job? = null
    private fun autoscroll(forward: Float) {
        if (forward == 0f) {
            cancelAutoscroll()
        } else {
            // Only one job runs; calls made while it is active are ignored, as the job computes
            // each step itself.
            if (autoscrollJob?.isActive == true)
                return
            autoscrollJob = scope.launch {
                var remaining = forward
                var lastFrameTime = 0L
                while (remaining != 0f && autoscrollJob?.isActive == true) {
                    // The first frame only sets the anchor, so the first step is forward itself;
                    // later deltas measure time since that anchor. The loop stops once the step is
                    // zero.
                    withFrameNanos { frameTime ->
                        if (lastFrameTime == 0L) { // start anchor
                            lastFrameTime = frameTime
                        } else {
                            remaining = frameScrollDelta(
                                frameTime - lastFrameTime,
                                maxScrollPerFrame
                            )
                        }
                    }
                    listState.scrollBy(remaining)
                }
            }
        }
    }

    private fun cancelAutoscroll() {
        autoscrollJob?.cancel()
        // Cleared so the next autoscroll call can start a new job.
        autoscrollJob = null
    }

    /**
     * @param kSize  size of the dragged item
     * @param offset how far the dragged item reaches beyond the viewport
     * @param rtime  time since the autoscroll started
     * @param kMax   largest scroll step
     */
    private fun computeEasedScroll(
        kSize: Int,
        offset: Float,
        rtime: Long,
        kMax: Float,
    ): Float {
        if (offset == 0f) return 0f

        val dSize = kSize
        val m = kMax

        val n = 1500L
        // Example: kSize 100 and offset 50 give d1 0.5 and f1 0.9375; with kMax 60 and rtime at
        // least n the step is 56.25. A kSize of 0 caps d1 at 1.
        val d1 = min(1f, 1F * abs(offset) / dSize)
        val f1 = easeOutQuart(d1)
        val v1 = offset.sign * m * f1
        val f2 = if (rtime > n) 1f else rtime.toFloat() / n
        val f3 = easeInQuint(f2)
        val result = v1 * f3

        // Always scroll at least one pixel while the item is out of bounds
        return if (result == 0F) offset.sign
        else result
    }

    private fun frameScrollDelta(frameDelta: Long, maxScrollPerFrame: Float): Float {
        val draggedItem = this.targetItem ?: return 0f
        val startOffset = draggedItem.offset + itemDisplacement
        val endOffset = startOffset + draggedItem.size
        // Overscroll counts only in the drag direction: positive past the viewport end when
        // dragging down, negative before its start when dragging up, otherwise 0.
        val overscroll = if (dragOffset > 0f) {
            (endOffset - listState.layoutInfo.viewportEndOffset).coerceAtLeast(0f)
        } else if (dragOffset < 0f) {
            (startOffset - listState.layoutInfo.viewportStartOffset).coerceAtMost(0f)
        } else 0f
        return computeEasedScroll((endOffset - startOffset).toInt(), overscroll, frameDelta, maxScrollPerFrame)
    }

    private fun findClosestItem(draggedItem0: LazyListItemInfo?, viewCenter: Int): LazyListItemInfo? {
        val visibleItemsInfo = listState.layoutInfo.visibleItemsInfo
        if (visibleItemsInfo.isEmpty()) return null

        val draggedItem = draggedItem0 ?: run {
            return if (this.targetIndex != null) visibleItemsInfo.last() else null
        }

        val source = viewCenter - draggedItem.offset

        var closest: LazyListItemInfo? = null
        var dist = Int.MAX_VALUE

        if (source > 0) {
            // dragged down: among the items below, the closest one whose end the dragged item's end has passed
            val sourceITop = viewCenter + draggedItem.size
            val sourceITop2 = draggedItem.offset + draggedItem.size
            for (item: LazyListItemInfo in visibleItemsInfo) {
                val topI2 = item.offset + item.size
                if (topI2 > sourceITop2) {
                    val d = topI2 - sourceITop
                    if (d < 0 && abs(d) < dist) {
                        dist = abs(d)
                        closest = item
                    }
                }
            }
        } else {
            // dragged up: among the items above, the closest one whose start the dragged item's start has passed
            for (item: LazyListItemInfo in visibleItemsInfo) {
                if (item.offset < draggedItem.offset) {
                    val d = viewCenter - item.offset
                    if (d < 0 && abs(d) < dist) {
                        dist = abs(d)
                        closest = item
                    }
                }
            }
        }

        return closest
    }

    // should always nonnull unless scroll out of sight suddenly
    private val targetItem: LazyListItemInfo? get() {
        return listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
    }

    /**
     * Marks the visible item with [key] as the dragged one.
     */
    fun startDrag(key: Any?) {
        // A key not among the visible items leaves both fields null, so onDrag then only adds up
        // the offset.
        draggedItem =
            listState.layoutInfo.visibleItemsInfo.firstOrNull {
                it.key == key
            }
        this.targetIndex = draggedItem?.index
    }

    fun endDrag() {
        draggedItem = null
        dragOffset = 0f

        targetIndex = null
        cancelAutoscroll()
    }

    fun onDrag(offset: Offset) {
        // Added before the early return, so the offset keeps growing while the row is out of
        // sight.
        dragOffset += offset.y

        val draggedItem = this.targetItem ?: return

        val draggedCenter = (draggedItem.offset + itemDisplacement).toInt()
        val otherItem = findClosestItem(draggedItem, draggedCenter)

        if (otherItem != null) {
            if (otherItem.index == listState.firstVisibleItemIndex || draggedItem.index == listState.firstVisibleItemIndex) {
                // Keep the first visible item in place while it is moved
                scope.launch {
                    onMove(draggedItem.index, otherItem.index)
                    listState.scrollToItem(
                        listState.firstVisibleItemIndex,
                        listState.firstVisibleItemScrollOffset
                    )
                }
            } else {
                onMove(draggedItem.index, otherItem.index)
            }
            // Set at once, also when onMove is launched, so the next event looks up the row at its
            // new index.
            targetIndex = otherItem.index // to avoid wrong closest
        }

        // With rtime 0 the eased step is zero, so this is only the sign, ±1 or 0, which is enough
        // to start autoscroll.
        val forward = frameScrollDelta(0L, maxScrollPerFrame)
        if (forward != 0F)
            autoscroll(forward)
    }

    companion object {
        private val easeOutQuart = { f: Float ->
            val t = f - 1
            1 - t * t * t * t
        }

        private val easeInQuint = { f : Float ->
            f * f * f * f * f
        }
    }
}
