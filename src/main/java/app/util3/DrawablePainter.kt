package app.util3

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * Painter of any drawable resource, shape and layer-list XML included.
 */
@Composable
fun drawablePainter(@DrawableRes id: Int): Painter =
    rememberDrawablePainter(AppCompatResources.getDrawable(LocalContext.current, id))
