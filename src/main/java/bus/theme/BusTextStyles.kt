/*
 * Each named style comes from base, which fixes the font family and drops font padding.
 * LocalBusTypography supplies a default BusTextStyles to composables that read it.
 */
package bus.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's named text styles, in the app's font family.
 */
data class BusTextStyles(
    val body: TextStyle = base(16, 24),
    val title: TextStyle = base(20, 28).copy(fontWeight = FontWeight.Bold),
    val headline: TextStyle = base(24, 32).copy(fontWeight = FontWeight.Bold),
    val caption: TextStyle = base(12, 16),
    val label: TextStyle = base(14, 20).copy(fontWeight = FontWeight.Medium),
    val buttonText: TextStyle = base(16, 24).copy(fontWeight = FontWeight.Medium),
) {
    val titles: TextStyle get() = title
}

/**
 * With includeFontPadding false, lineHeight alone sets the line height, with no extra padding
 * above and below the glyphs.
 */
private fun base(size: Int, lineHeight: Int) = TextStyle(
    fontFamily = textStyles,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

val LocalBusTypography = staticCompositionLocalOf { BusTextStyles() }

/**
 * A second name for the same CompositionLocal, so both names read and provide one value.
 */
val LocalBusTextStyles = LocalBusTypography
