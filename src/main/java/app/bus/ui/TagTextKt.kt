/*
 * Renders a short label as a tag: a Text whose modifier paints a shaped background and then adds
 * padding, with the text always white. The default background color and font size come from the
 * theme's composition locals where the tag is called.
 */
package app.bus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import bus.theme.LocalBusColors
import bus.theme.LocalColorScheme

@Composable
fun tagText(
    modifier: Modifier,
    backgroundColor: Color = LocalColorScheme.current.primary,
    shape: Shape = RoundedCornerShape(8.dp),
    textSize: TextUnit = LocalBusColors.current.fontSize.f12.size,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    horizontalPadding: Dp = 8.dp,
    verticalPadding: Dp = 4.dp,
    text: String
) {
    // Background comes before padding in the modifier chain, so the colored shape also covers the
    // padding. Swapping the two would leave the padding area uncolored.
    Text(
        text = text,
        modifier = modifier
            .background(
                backgroundColor,
                shape = shape
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        color = Color.White,
        fontSize = textSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
    )
}
