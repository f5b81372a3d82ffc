/*
 * Draws a full-width dashed horizontal line. The composable sizes a Canvas to the given thickness,
 * and a private DrawScope extension strokes one line along its vertical middle using a dash path
 * effect.
 */
package app.bus.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DividerDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

@Composable
fun DashDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = DividerDefaults.Thickness,
    dashLength: Dp = DashDividerDimens.dashLength,
    dashGap: Dp = DashDividerDimens.dashGap
) {
    // The Canvas is exactly as tall as the stroke, so the line fills it with no extra space.
    Canvas(modifier = modifier.fillMaxWidth().height(thickness)) {
        drawDash(thickness = thickness, dashLength = dashLength, dashGap = dashGap)
    }
}

private fun DrawScope.drawDash(
    thickness: Dp,
    dashLength: Dp,
    dashGap: Dp
) {
    // The line sits at half the thickness because a stroke is centred on its path. A 1dp line at
    // density 2 is 2px wide at y=1 and covers 0 to 2.
    val lineThickness = thickness.toPx()
    drawLine(
        color = Color(0xFFE0E4E9),
        start = Offset(0f, lineThickness / 2),
        end = Offset(size.width, lineThickness / 2),
        strokeWidth = lineThickness,
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(
                dashLength.toPx(), dashGap.toPx()
            )
        )
    )
}
