/*
 * Renders a train name as white, centred text on one line over a rounded coloured background. Long
 * names end in an ellipsis.
 */
package railway.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import theme.textSp

/**
 * A train's name on one line inside a pill of the train type's [color].
 */
@Composable
fun trainNameText(modifier: Modifier, text: String, color: Color) {
    // The 59dp corner radius gives fully round ends at this one-line height. The background comes
    // before the padding, so it also fills the padded area.
    Text(
        text = text,
        modifier = modifier
            .background(color, RoundedCornerShape(59.dp))
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .wrapContentSize(),
        color = Color.White,
        fontSize = textSp(16),
        lineHeight = textSp(24),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
