/*
 * Default dash and gap lengths, both 4dp, for DashDivider's parameters.
 */
package app.bus.ui

import androidx.compose.ui.unit.dp

internal object DashDividerDimens {
    val dashLength = 4.dp
    val dashGap = 4.dp
}
