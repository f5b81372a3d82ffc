/*
 * Holds one shared 10.dp spacing value, exposed read-only through a getter.
 */
package app.bus.input

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Spacing {
    private val spacing: Dp = 10.dp
    val Spacing: Dp get() = spacing
}
