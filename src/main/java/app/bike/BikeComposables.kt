/*
 * Holds two reusable composable lambdas. One is an empty slot that renders nothing. The other is a
 * refresh icon whose image and content description come from app resources.
 */
package app.bike

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds
import app.resources2.ResourceIds2

object BikeComposables {
    val emptyContent: @Composable () -> Unit = {
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(
            painterResource(ResourceIds.ic_refresh_black_24dp),
            stringResource(ResourceIds2.bike_stations_refresh_button)
        )
    }
}
