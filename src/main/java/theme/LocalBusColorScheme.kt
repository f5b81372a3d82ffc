/*
 * Button colours for Compose, provided through a composition local whose default is the scheme's
 * own default colours.
 */
package theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Colours of the app's buttons, by kind and state. */
data class BusButtonColorScheme(
    val primaryButtonBgActive: Color = Color(0xFF1976D2),
    val primaryButtonBgDisabled: Color = Color(0xFFBDBDBD),
    val primaryButtonTextActive: Color = Color(0xFFFFFFFF),
    val primaryButtonTextDisabled: Color = Color(0xFF757575),
    val secondaryButton1TextActive: Color = Color(0xFF1976D2),
    val secondaryButton1TextDisabled: Color = Color(0xFF9E9E9E),
    val secondaryButton1BorderDisabled: Color = Color(0xFFE0E0E0),
)

/**
 * Static, so providing a new scheme recomposes the whole provided subtree rather than tracking
 * each reader.
 */
val LocalBusColorScheme = staticCompositionLocalOf { BusButtonColorScheme() }
