package app.bus.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val LocalBusTypography = bus.theme.LocalBusTypography

/** [style] at the size and line height of [size]. */
fun scaledTextStyle(style: TextStyle, size: TextStyle): TextStyle =
    style.copy(fontSize = size.fontSize, lineHeight = size.lineHeight)

/** [value] sp that keeps its size whatever the system font scale. */
@Composable
fun fixedSp(value: Int): TextUnit = (value / LocalDensity.current.fontScale).sp
