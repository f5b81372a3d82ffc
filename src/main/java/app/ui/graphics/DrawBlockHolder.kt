package app.ui.graphics

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * Wrapper that holds a content draw block.
 */
internal class DrawBlockHolder(
    val block: ContentDrawScope.() -> Unit,
)
