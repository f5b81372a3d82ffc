/*
 * Embeds the view-based BusMangoLoader in Compose through AndroidView, tinting it with an optional
 * color and padding it by a dimension resource.
 */
package app.ui2

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.viewinterop.AndroidView
import app.resources2.DimenRes
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader

@Composable
fun BusMangoLoader(
    modifier: Modifier = Modifier,
    color: Color? = null
) {
    AndroidView(
        factory = { context ->
            BusMangoLoader(context).apply {
                // A null color sets no color filter; otherwise the Compose color is converted to
                // an ARGB int for setColorFilter.
                color?.let {
                    setColorFilter(it.toArgb())
                }
            }
        },
        modifier = modifier.padding(dimensionResource(DimenRes.F,))
    )
}
