package app.ui.graphics

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Supplies the size, density and layout direction.
 */
interface DensityScope {
    /**
     * Size is carried as a raw Long rather than a Size object.
     */
    val size: Long
    val density: Density
    val layoutDirection: LayoutDirection
}
