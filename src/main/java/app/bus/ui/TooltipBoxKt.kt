/*
 * Wraps any content in a Material 3 plain tooltip that shows the description text, placed by the
 * default plain-tooltip position provider.
 */
package app.bus.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun tooltipBox(
    description: String,
    content: @Composable () -> Unit
) {
    // The tooltip state is remembered here, so its visibility survives recomposition and the
    // caller cannot control it.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip {
                Text(text = description)
            }
        },
        state = rememberTooltipState(),
        content = content
    )
}
