/*
 * A Density whose values are read on each access from a replaceable DensityScope. It starts with
 * EmptyDensityScope until setScope supplies the real one. It also stores the most recent draw
 * block it created.
 */
package app.ui.graphics

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class GraphicsDensity : Density {
    private var scope: DensityScope = EmptyDensityScope

    val size: Long
        get() = scope.size

    var block: DrawBlockHolder? = null

    /**
     * Wraps the given block so it draws first and the content draws after it, then stores the
     * result as the current block.
     */
    fun drawWith(block: DrawScope.() -> Unit): DrawBlockHolder =
        createBlock {
            block(this)
            drawContent()
        }

    override val fontScale: Float
        get() = scope.density.fontScale

    /**
     * Every call replaces the stored holder, so only the latest block is kept.
     */
    fun createBlock(block: ContentDrawScope.() -> Unit): DrawBlockHolder {
        val holder = DrawBlockHolder(block)
        this.block = holder
        return holder
    }

    override val density: Float
        get() = scope.density.density
    val layoutDirection: LayoutDirection
        get() = scope.layoutDirection

    fun setScope(newScope: DensityScope) {
        scope = newScope
    }
}
