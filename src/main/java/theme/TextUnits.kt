package theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import bus.theme.dpToSp

/**
 * A text size given in dp, so it does not grow with the system font scale.
 */
@Composable
fun textSp(size: Int): TextUnit = dpToSp(size, LocalDensity.current)

@Composable
fun fontSizeOf(size: Int): TextUnit = textSp(size)
