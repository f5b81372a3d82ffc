/*
 * Opens an action dialog titled with the tracker's path name, with one menu item per ItemAction
 * entry. The chosen action's payload is passed back with the tracker, and a null selection is
 * passed on as null.
 */
package app.tracker2

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.bus.input.Action
import app.bus.input.showBusActionDialog
import input.ItemAction
import app.tracker.ui.TrackerModel
import kotlinx.collections.immutable.toImmutableList

@Composable
fun TrackerFunctionDialog(
    clickedTracker: TrackerModel,
    onActionClicked: (action: ItemAction?, clickedTracker: TrackerModel) -> Unit,
) {
    val context = LocalContext.current
    showBusActionDialog(
        title = clickedTracker.pathName,
        showClose = true,
        actions = ItemAction.entries.map {
            // Each entry builds its own menu item from the context, in the order of
            // ItemAction.entries.
            it.createMenuItem(
                context = context,
            )
        }.toImmutableList(),
        onDismiss = { selectedItem: Action<ItemAction>? ->
            onActionClicked(
                (selectedItem?.payload as ItemAction?),
                clickedTracker,
            )
        },
    )
}
