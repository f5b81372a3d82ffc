/*
 * Draws an icon-font glyph as a Material icon by wrapping it in an IconDrawable and passing that
 * to a drawable painter, with text used as the accessibility description.
 */
package app.bus.input

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.IconDrawable

@Composable
fun IconFontIcon(
    modifier: Modifier = Modifier,
    icon: Icon,
    tint: Color = Color.Unspecified,
    text: String?,
) {
    val drawable = IconDrawable(LocalContext.current, icon)
    // A null text leaves the icon without a content description.
    Icon(
        painter = rememberDrawablePainter(
            drawable = drawable
        ),
        contentDescription = text,
        modifier = modifier,
        tint = tint,
    )
}
