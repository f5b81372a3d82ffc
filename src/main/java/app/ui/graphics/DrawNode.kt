package app.ui.graphics

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * [Modifier.Element] that draws into a content draw scope.
 */
interface DrawNode : Modifier.Element {
    /**
     * Draw into the provided draw scope
     */
    fun draw(drawScope: ContentDrawScope)
}
