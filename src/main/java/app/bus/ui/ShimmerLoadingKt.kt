/*
 * Draws an animated shimmer band that sweeps left to right across a placeholder shape on a Canvas.
 * An infinite transition moves a progress value from 0 to 100 and hands it to drawShimmer.
 * drawShimmer gets the placeholder Path from the caller's lambda, clips to it and paints a
 * gradient rectangle whose position follows the progress.
 */
package app.bus.ui

import kotlinx.collections.immutable.ImmutableList
import androidx.compose.animation.core.Easing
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import app.util3.toPx

@Composable
fun shimmerLoadingView(
    modifier: Modifier = Modifier,
    shimmerWidth: Dp,
    indicatorColors: ImmutableList<Color>,
    durationMillis: Int = 1500,
    delayMillis: Int = 0,
    easing: Easing = LinearEasing,
    onDrawPlaceholder: DrawScope.() -> Path,
) {
    // Restart mode makes the band jump back to the left after each sweep instead of reversing. The
    // tween's delayMillis adds a pause before every cycle.
    val transition = rememberInfiniteTransition(label = "transition")
    val translateAnim by transition.animateFloat(
        initialValue = 0f,
        targetValue = 100f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis,
                delayMillis = delayMillis,
                easing = easing
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "translateAnim"
    )
    val finalShimmerWidth = shimmerWidth.toPx()

    // translateAnim is read only inside this draw block, so each animation frame triggers a redraw
    // of the canvas.
    Canvas(modifier = modifier) {
        drawShimmer(
            onDrawPlaceholder,
            finalShimmerWidth,
            indicatorColors,
            translateAnim
        )
    }
}

private fun DrawScope.drawShimmer(
    onDrawPlaceholder: DrawScope.() -> Path,
    shimmerWidth: Float,
    indicatorColors: ImmutableList<Color>,
    translate: Float,
) {
    with(this) {
        // The lambda runs on every draw, so the placeholder Path is rebuilt each frame at the
        // current canvas size.
        val path = onDrawPlaceholder()

        // The shimmer band is only drawn inside the placeholder path
        clipPath(path) {
            val bounds = size
            // Progress moves the band's right edge from 0 to width plus band width. With width 200
            // and band 50, progress 0 gives a start of -50, hidden left of the canvas. Progress
            // 100 gives a start of 200, just past the right edge, so the band both enters and
            // leaves fully.
            val xShimmer = (bounds.width + shimmerWidth) * translate / 100
            val shimmerStart = xShimmer - shimmerWidth
            // The gradient's start and end match the rectangle's left and right edges, so the full
            // color list spans exactly the band.
            drawRect(
                brush = Brush.linearGradient(
                    colors = indicatorColors,
                    start = Offset(x = shimmerStart, y = 0f),
                    end = Offset(
                        x = xShimmer,
                        y = 0f
                    ),
                    tileMode = TileMode.Clamp
                ),
                topLeft = Offset(shimmerStart, 0f),
                size = Size(shimmerWidth, bounds.height)
            )
        }
    }
}
