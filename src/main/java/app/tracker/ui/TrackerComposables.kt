package app.tracker.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.resources2.ResStrings
import app.resources2.ResourceIds

/**
 * Holds two composable lambdas, each drawing an Icon whose image and description are resolved from
 * resources at composition, ready to pass into composable slots.
 */
object TrackerComposables {

    val iconContent: @Composable () -> Unit =
        @Composable {
            Icon(
                painter = painterResource(id = ResourceIds.tracker_icon),
                contentDescription = stringResource(id = ResStrings.tracker_icon_description),
            )
        }

    /**
     * Also draws an Icon rather than text, with its own image and description resources.
     */
    val labelContent: @Composable () -> Unit =
        @Composable {
            Icon(
                painter = painterResource(id = ResourceIds.tracker_label_icon),
                contentDescription = stringResource(id = ResStrings.tracker_label_description),
            )
        }
}
