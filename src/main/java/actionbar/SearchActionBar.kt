/*
 * Draws the one-line header of route search. The state's title fills the width left over, and only
 * when the state is a ResourceRouteState does a tappable icon-and-label action follow at the end,
 * passing the state's actionIndex to onActionClick.
 */
package actionbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.bus.route.RouteSearchUiState

@Composable
fun SearchActionBar(state: RouteSearchUiState, onActionClick: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all remaining width, which pushes the action to the right
        // edge instead of right after the title text.
        Text(stringResource(state.titleRes), Modifier.weight(1f))
        // Any other state type gets no action, so the bar shows only the title.
        if (state is RouteSearchUiState.ResourceRouteState) {
            Row(
                Modifier.clickable { onActionClick(state.actionIndex) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description of its own; the label beside it names the
                // action.
                Icon(painterResource(state.actionIconRes), null, Modifier.size(20.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(state.actionTextRes))
            }
        }
    }
}
