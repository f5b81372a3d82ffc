/*
 * Holds one shared composable lambda that draws the color screen icon with a localized content
 * description.
 */
package app.settings.colors

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds
import app.resources2.ResourceIds2

/**
 * Holds the screen's composable lambdas that capture nothing as single instances.
 */
internal object ColorActivityComposables {

    /**
     * Being a var, assigning a new lambda changes what every later read of this property draws.
     */
    internal var lambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(ResourceIds.ic_color_screen),
            contentDescription = stringResource(ResourceIds2.color_screen_icon_description)
        )
    }
}
