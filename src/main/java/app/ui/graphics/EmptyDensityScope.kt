package app.ui.graphics

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import geometry.shape.l_2

/**
 * Empty scope to be the initial scope of the density.
 */
internal object EmptyDensityScope : DensityScope {
    override val size: Long = l_2.b.a()
    /**
     * Neutral defaults: one pixel per dp, unscaled fonts, left to right.
     */
    override val density: Density = Density(
        density = 1f,
        fontScale = 1f,
    )
    override val layoutDirection: LayoutDirection = LayoutDirection.Ltr
}
