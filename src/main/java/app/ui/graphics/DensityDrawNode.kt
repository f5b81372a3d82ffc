package app.ui.graphics

/**
 * Sub interface of [DrawNode] that accepts a [DensityScope].
 */
internal interface DensityDrawNode : DrawNode {
    /**
     * Gives the node the scope that supplies size, density and layout direction.
     */
    fun setDensityScope(densityScope: DensityScope)
}
