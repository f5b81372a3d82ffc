package app.bus.style

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The app bar with a plain title, an optional menu at its end and the back arrow.
 */
@Composable
fun TitledTopAppBar(
    title: String,
    style: BarStyle? = null,
    menu: (@Composable RowScope.() -> Unit)? = null,
    onNavigationClick: (() -> Unit)? = null,
) {
    BusTopAppBar(title, style ?: BarStyle.Default, menu ?: {}, onNavigationClick)
}
