/*
 * Supplies fixed top app bar colors and heights; only containerColor reads the Material theme, so
 * it must be called during composition.
 */
package app.bus.style

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color

object BusTopAppBarDefaults {
    fun surfaceColor() = Color.White

    @Composable
    fun containerColor() = MaterialTheme.colorScheme.primary

    fun toolbarHeight() = 56.dp

    fun expandedHeight() = 60.dp
}
