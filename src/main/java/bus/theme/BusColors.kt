package bus.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import app.settings.SettingsHelper.AppFontSize

/**
 * Colours of the app's own widgets, with the font sizes of the chosen tier.
 */
data class BusColors(
    val fontSize: BusFontSize,
    val primary: Color = Color(0xFF3553B9),
    val error: Color = Color(0xFFCC4213),
    val disabled: Color = Color(0xFFB0B9C1),
    val labelText: Color = Color(0xFF232A31),
    val descriptionText: Color = Color(0xFF5B636A),
    val tabText: Color = Color(0xFFFFFFFF),
    val textPrimary: Color = Color(0xFF232A31),
    val textSecondary: Color = Color(0xFF5B636A),
    val divider: Color = Color(0xFFE0E4E9),
)

fun busColorsFromFontSize(appFontSize: AppFontSize): BusColors =
    BusColors(fontSize = createBusFontSizeInSp(appFontSize))

@Composable
fun rememberBusColors(appFontSize: AppFontSize): BusColors {
    val fontSize = createBusFontSize(appFontSize)
    return remember(fontSize) { BusColors(fontSize = fontSize) }
}
