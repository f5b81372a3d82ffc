/*
 * Holds one reusable composable lambda that shows a TitledTopAppBar titled with the melmeNiaTitle
 * string resource.
 */
package app.melmenia

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.bus.style.TitledTopAppBar
import app.resources2.ResourceIds2

internal object ComposableSingletons {
    val melmeNiaComposable: @Composable () -> Unit = {
        TitledTopAppBar(
            title = stringResource(ResourceIds2.melmeNiaTitle),
        )
    }
}
