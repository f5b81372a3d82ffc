/*
 * Renders one full-width padded row. A simple state shows only its title. A ResourceRouteState
 * adds a clickable icon-and-text action that reports the state's actionIndex through
 * onItemClicked, which does nothing by default.
 */
package app.search.action

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The title of the result list and, for a [RouteSearchUiState.ResourceRouteState], its action. */
@Composable
fun SearchActionView(state: RouteSearchUiState, onItemClicked: (Int) -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This when is exhaustive over the sealed class, so adding a new state kind requires a
        // branch here.
        when (state) {
            is RouteSearchUiState.SimpleRouteState -> Text(stringResource(state.title))
            is RouteSearchUiState.ResourceRouteState -> {
                // weight(1f) gives the title the remaining width and pushes the action to the
                // row's end.
                Text(stringResource(state.title), modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier.clickable { onItemClicked(state.actionIndex) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has no content description, so screen readers take the action from
                    // the text beside it.
                    Image(painterResource(state.icon), contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.size(4.dp))
                    Text(stringResource(state.action))
                }
            }
        }
    }
}
