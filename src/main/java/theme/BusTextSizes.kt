package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.R
import app.settings.SettingsHelper.AppFontSize
import bus.theme.FontSize
import bus.theme.LocalBusColors

/** A text size with its line height. */
data class BusTextSize(val fontSize: TextUnit, val lineHeight: TextUnit)

/** The small, medium and large text sizes of the app's font size setting. */
data class BusTextSizes(
    val fontSizeLevel: AppFontSize,
    val small: BusTextSize,
    val medium: BusTextSize,
    val large: BusTextSize,
)

/** Text sizes of the font size setting the running [bus.theme.BusTheme] applies. */
object LocalBusTextSizes {
    val current: BusTextSizes
        @Composable @ReadOnlyComposable
        get() = LocalBusColors.current.fontSize.let {
            BusTextSizes(it.appFontSize, it.f14.toTextSize(), it.f16.toTextSize(), it.f18.toTextSize())
        }
}

private fun FontSize.toTextSize() = BusTextSize(size, lineHeight)

val LocalBusTypography = bus.theme.LocalBusTypography

/** Digits of equal width for times and numbers. */
val digitFontFamily = FontFamily(Font(R.font.roboto_medium_numbers))

/** [value] sp that stays the same size whatever the system font scale. */
fun nonScaledSp(value: Int, density: Density): TextUnit = (value / density.fontScale).sp

/** Text sizes the rail screens scale their texts to; [BusTextDimens.scale] is the default one. */
object LocalBusTextDimens {
    val current: BusTextDimens
        @Composable @ReadOnlyComposable
        get() = LocalBusTextSizes.current.let { BusTextDimens(it.medium, it.small, it.medium, it.large) }
}

data class BusTextDimens(val scale: BusTextSize, val small: BusTextSize, val medium: BusTextSize, val large: BusTextSize)

/** [style] at the size and line height of [size]. */
fun scaledTextStyle(style: androidx.compose.ui.text.TextStyle, size: BusTextSize): androidx.compose.ui.text.TextStyle =
    style.copy(fontSize = size.fontSize, lineHeight = size.lineHeight)
