/*
 * Holds a composable lambda that looks up the trip title string resource and hands it to
 * TitledTopAppBar.
 */
package app.bus.trip

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.bus.style.TitledTopAppBar
import app.resources2.ResourceIds2

object TripComposables {
    // Top app bar showing the trip title
    val content: @Composable () -> Unit = {
        val title = stringResource(ResourceIds2.tripTitle2)
        TitledTopAppBar(title)
    }
}
