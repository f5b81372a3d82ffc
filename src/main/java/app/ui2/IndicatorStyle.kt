/*
 * Defines the tab indicator's dimensions and shape as a sealed class with two fixed singleton
 * variants, LegacyStyle and BusStyle.
 */
package app.ui2

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

sealed class IndicatorStyle(
    val size: Dp?,
    val topPadding: Dp,
    val offsetY: Dp,
    val indicatorShape: Shape,
    val horizontalPadding: Dp,
    val startPadding: Dp,
    val endPadding: Dp,
    val bottomPadding: Dp,
    val spacing: Dp
) {
    /**
     * These three are read-only aliases: width reads size, height reads topPadding and tabSpacing
     * reads spacing. LegacyStyle's null size leaves the width unset, so LegacyStyle has height
     * 3.dp and BusStyle has height 4.dp.
     */
    val indicatorWidth: Dp? get() = size
    val indicatorHeight: Dp get() = topPadding
    val tabSpacing: Dp get() = spacing

    object LegacyStyle
        : IndicatorStyle(null, 3.dp, (-2).dp, RectangleShape, 12.dp, 0.dp, 0.dp, 10.dp, 10.dp){
        // Equality, hash and string are fixed per object, so comparisons and logging depend only
        // on which variant it is.
        override fun equals(other: Any?): Boolean = other is LegacyStyle
        override fun hashCode(): Int = 1912196730
        override fun toString(): String = "Legacy"
    }

    object BusStyle
        : IndicatorStyle(32.dp, 4.dp, (-2).dp , RoundedCornerShape(10.dp), 8.dp, 8.dp, 4.dp, 4.dp, 8.dp){
        override fun equals(other: Any?): Boolean = other is BusStyle
        override fun hashCode(): Int = 412813679
        override fun toString(): String = "Bus"
    }
}
