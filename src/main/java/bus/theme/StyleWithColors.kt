package bus.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle

/** [style] in its own colour, or in [colors] where it sets none. */
fun styleWithColors(style: TextStyle, colors: Color): TextStyle =
    if (style.color.isSpecified) style else style.copy(color = colors)
