/*
 * Defines the title bar composable for the notification center screen's scaffold, using the
 * localized title string.
 */
package app.notificationcenter

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.bus.style.TitledTopAppBar
import res.StringIds

object NotificationCenterComposables {
    // Top bar of the notification center screen
    val titleBar: @Composable () -> Unit = {
        TitledTopAppBar(stringResource(StringIds.notificationCenterTitle))
    }
}
