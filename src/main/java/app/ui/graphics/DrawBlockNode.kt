package app.ui.graphics

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.DrawModifierNode

/**
 * Modifier node that draws [block] and then the content.
 */
class DrawBlockNode(
    private var block: DrawScope.() -> Unit,
) : Modifier.Node(), DrawModifierNode {
    /**
     * Replaces the draw block of this node.
     */
    fun setBlock(block: DrawScope.() -> Unit) {
        // Takes effect on the next draw; nothing here requests a redraw.
        this.block = block
    }

    /**
     * The block draws before the content, so its output sits behind it.
     */
    override fun ContentDrawScope.draw() {
        block(this)
        drawContent()
    }
}
