package app.ui2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** State of a screen body laid out by [BusScreenBasic]. */
class BusScreenState

/** A screen body that fills the space it is given and shows [content] in it. */
@Composable
fun BusScreenBasic(
    modifier: Modifier = Modifier,
    state: BusScreenState = BusScreenState(),
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxSize()) {
        content()
    }
}
