/*
 * A ready composable top bar titled with the breaking news string.
 */
package app.breakingnews

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.bus.style.TitledTopAppBar
import app.resources2.ResourceIds2

object BreakingNewsComposables {
    /**
     * Style, menu and back action keep their defaults.
     */
    val topBar: @Composable () -> Unit = {
        TitledTopAppBar(stringResource(ResourceIds2.breakingNewsTitle))
    }
}
