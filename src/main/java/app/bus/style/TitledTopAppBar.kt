package app.bus.style

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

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
    // Menu icons of Material 2 read its own content colour (black unless set), not the bar's.
    BusTopAppBar(title, style ?: BarStyle.Default, {
        CompositionLocalProvider(LocalContentColor provides BusTopAppBarDefaults.surfaceColor()) { menu?.invoke(this) }
    }, onNavigationClick)
}
