/*
 * Holds a composable lambda that draws the stop time icon. Both the icon and its localized content
 * description are resolved from resource ids each time it composes.
 */
package app.ui.stoptime

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds
import app.resources2.ResourceIds2

object StopTimeCheckComposables {
    /**
     * Icon content used by StopTimeCheckActivity.
     */
    val stopTimeComposable: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = ResourceIds.stopTimeIcon),
            contentDescription = stringResource(id = ResourceIds2.stopTimeIconDescription),
        )
    }
}
