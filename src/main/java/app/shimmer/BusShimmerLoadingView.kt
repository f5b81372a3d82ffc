/*
 * An infinite animation moves progress from 0 to 1, and each frame positions a gradient band from
 * it. The Canvas clips drawing to the path the content lambda returns, so the band shows only
 * inside the placeholder shapes.
 */
package app.shimmer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import kotlinx.collections.immutable.ImmutableList

/**
 * Draws the placeholder shapes that [content] draws and returns, with a band of [colors]
 * ([shimmerWidth] wide) sweeping across them.
 */
@Composable
fun BusShimmerLoadingView(
    modifier: Modifier,
    shimmerWidth: Dp,
    colors: ImmutableList<Color>,
    content: DrawScope.() -> Path
) {
    // One sweep lasts 1200 ms at constant speed and restarts from the left instead of reversing.
    val progress by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmerProgress"
    )
    Canvas(modifier) {
        val path = content()
        val band = shimmerWidth.toPx()
        // The band starts fully off the left edge and ends at the right edge. For example, with
        // width 300 px and band 60 px, progress 0 gives x = -60 and progress 1 gives x = 300.
        val x = -band + (size.width + band) * progress
        clipPath(path) {
            drawRect(Brush.linearGradient(colors, Offset(x, 0f), Offset(x + band, 0f)))
        }
    }
}
