/*
 * Shows one item of a list at a time and slides to the next after a fixed delay. A coroutine
 * effect waits, animates a shared progress value from 0 to 1, advances both indices, then resets
 * progress. Both layers read progress to set their horizontal offsets.
 */
package app.bus.input

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.delay

@Composable
fun <T> ViewFlipper(
    items: ImmutableList<T>,
    modifier: Modifier = Modifier,
    duration: Long = 5_000L,
    animationSpec: AnimationSpec<Float> = tween(300),
    itemContent: @Composable (T) -> Unit
) {

    // An empty list draws nothing, and a single item is shown with no animation state or timer.
    if (items.isEmpty()) return
    if (items.size == 1) {
        Box(Modifier.wrapContentSize()) {
            itemContent(items[0])
        }
        return
    }

    // Both indices and progress reset whenever items changes, so a shorter new list is never read
    // with stale positions.
    val currentIndex = remember(items) { mutableIntStateOf(0) }
    val nextIndex = remember(items) { mutableIntStateOf(1) }
    val progress = remember(items) { Animatable(0f) }

    // Keyed on currentIndex, the effect restarts after each advance, which keeps the delay, slide
    // and swap cycle going.
    LaunchedEffect(currentIndex.intValue, items) {
        delay(duration)
        progress.animateTo(1f, animationSpec)
        currentIndex.intValue = nextIndex.intValue
        // With 3 items: after moving from 0 to 1, next becomes 2; after moving from 1 to 2, next
        // wraps to 0.
        nextIndex.intValue = if (items.isNotEmpty()) (nextIndex.intValue + 1) % items.size else currentIndex.intValue
        progress.snapTo(0f)
    }

    Box(modifier.clipToBounds()) {
        // The current item slides out while the next one slides in from the right.
        Box(
            modifier = Modifier
                .wrapContentSize()
                .graphicsLayer {
                    translationX = -progress.value * size.width
                }
        ) {
            itemContent(items[currentIndex.intValue])
        }

        Box(
            modifier = Modifier
                .wrapContentSize()
                .graphicsLayer {
                    translationX = (1f - progress.value) * size.width
                }
        ) {
            itemContent(items[nextIndex.intValue])
        }
    }
}
