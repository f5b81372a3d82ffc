/*
 * Fixed dp sizes and white colors used as shared layout constants for the color screen.
 */
package app.settings.colors

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ColorScreenDefaults {
    val paddingSmall = 10.dp
    val borderWidth = 2.dp
    val backgroundColor = Color.White
    val itemHeight = 50.dp
    val iconSize = 15.dp
    val selectorColor = Color.White
    val sliderHeight = 40.dp
}
