/*
 * Bundles the text styles for the bus screens, all derived from one base style and tinted with
 * colors taken from a given BusColor palette.
 */
package bus.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Later defaults read earlier constructor parameters, so passing a custom default or busColor
 * changes every style still left at its default. lineHeight 1.425.em scales with each font size,
 * so 18sp gives about 25.65sp.
 */
internal data class BusTextStyle(
    val busColor: BusColor,
    val default: TextStyle = TextStyle(
        platformStyle = PlatformTextStyle(
            includeFontPadding = false
        ),
        fontFamily = textStyles,
        letterSpacing = 0.em,
        lineHeight = 1.425.em,
    ),
    val estimationName: TextStyle = default.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = textStyles,
        platformStyle = PlatformTextStyle(
            includeFontPadding = false
        )
    ),
    val estimationRoute: TextStyle = default.copy(
        fontFamily = textStyles
    ),
    val dialogSectionText: TextStyle = default.copy(
        fontSize = 14.sp,
        color = busColor.text_tertiary
    ),
    val textHeader: TextStyle = default.copy(
        color = busColor.text_inverted,
        fontFamily = textStyles
    ),
    val textDescription: TextStyle = default.copy(
        color = busColor.text_inverted,
        fontFamily = textStyles
    )
)
