/*
 * Shrinks text by laying it out again until it fits, and keeps it undrawn until then. Each layout
 * that overflows cuts the size by a tenth, which changes state, recomposes and lays out again. The
 * first layout that fits, or any layout once the size is 1 or below, sets ready, and the text then
 * draws.
 */
package text

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Text drawn at [maxFontSize] that shrinks a tenth at a time until it fits its width (or, when not
 * [singleLine], its height).
 */
@Composable
fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    maxFontSize: TextUnit,
    style: TextStyle,
    singleLine: Boolean = false,
) {
    // Both states reset when the text or the maximum changes; a 20 sp maximum that overflows twice
    // ends at 16.2 sp.
    var fontSize by remember(text, maxFontSize) { mutableStateOf(maxFontSize) }
    var ready by remember(text, maxFontSize) { mutableStateOf(false) }
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        style = style.copy(fontSize = fontSize),
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        softWrap = !singleLine,
        overflow = TextOverflow.Clip,
        onTextLayout = { layout ->
            val overflowing = if (singleLine) layout.didOverflowWidth else layout.didOverflowHeight
            if (overflowing && fontSize.value > 1f) fontSize *= 0.9f else ready = true
        },
    )
}
