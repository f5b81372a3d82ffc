/*
 * Draws an icon-font glyph in Compose by making it a coloured Drawable and painting that in a
 * material Icon.
 */
package icons

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.joanzapata.iconify.Icon as FontIcon
import com.joanzapata.iconify.IconDrawable

/**
 * Draws one glyph of an icon font in the given colour.
 */
@Composable
fun IconifyIcon(modifier: Modifier, icon: FontIcon, color: Color, contentDescription: String?) {
    val context = LocalContext.current
    // Remembered per icon and colour, so recomposition reuses the drawable until either changes.
    val drawable = remember(icon, color) { IconDrawable(context, icon).color(color.toArgb()) }
    // An Unspecified tint stops Icon from recolouring the drawable, which is already coloured.
    Icon(rememberDrawablePainter(drawable), contentDescription, modifier, tint = Color.Unspecified)
}
