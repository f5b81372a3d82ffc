/*
 * Applies opacity through a graphics layer that also clips content to the layer's bounds.
 */
package app.ui.graphics

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

fun Modifier.withAlpha(alpha: Float): Modifier {
    // Full opacity needs no layer
    if (alpha == 1f) return this
    return graphicsLayer(alpha = alpha, clip = true)
}
