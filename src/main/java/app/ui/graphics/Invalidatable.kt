/*
 * A draw modifier node that also exposes an invalidate method for callers to trigger.
 */
package app.ui.graphics

import androidx.compose.ui.node.DrawModifierNode

interface Invalidatable : DrawModifierNode {
    fun invalidate()
}
