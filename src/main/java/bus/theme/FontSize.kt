/*
 * Pairs a text size with the line height that goes with it.
 */
package bus.theme

import androidx.compose.ui.unit.TextUnit

data class FontSize(
    val size: TextUnit,
    val lineHeight: TextUnit
)
