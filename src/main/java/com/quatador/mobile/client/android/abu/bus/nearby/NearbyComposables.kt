/*
 * Provides the two public composables of the nearby screen, and each one forwards to a private
 * implementation. NearbyDialog runs a small state machine over NearbyActivity.StopState.
 * StopActions shows the action sheet, and dismissing the sheet moves to either StopPendingAction
 * or IdleState. When the pending dialog completes, it fires the matching callback and then returns
 * to IdleState. The caller owns the state, and these functions report each change only through
 * onStopPicked. NearbyResult chooses what to render from the location flag and the view model's
 * NearbyState, and it offers a shortcut to the settings screen when location is missing.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.analytics2.SpaceId
import app.ui2.BusLoadingIndicator
import app.bus.dialog.ActionSheetFragment
import app.bus.dialog.StopAction
import app.bus.dialog.StopPendingActionDialog
import app.bus.input.StopEvent
import app.bus.input.showStopActionDialog
import app.model.TheLocation
import app.model.Stop
import app.nearby.ui.NearbyDirectionScreen
import app.nearby.ui.NearbyStops
import app.nearby.ui.NearbyNoLocationScreen
import util.safeStartActivity
import app.util3.yi13nSend
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel

@Composable
private fun NearbyDialogContent(
    stopState: NearbyActivity.StopState,
    actionClickListener: ActionSheetFragment.ActionClickListener,
    onStopIgnored: () -> Unit,
    onStopAdded: () -> Unit,
    onStopAlways: () -> Unit,
    onStopPicked: (NearbyActivity.StopState) -> Unit,
) {
    // A picked action moves to the pending state; no action returns to idle.
    fun onPendingActionPicked(pendingAction: StopEvent?) {
        // For example, dismissing with an event yields StopPendingAction(event), while dismissing
        // with null yields IdleState and closes the dialog.
        val state = pendingAction?.let {
            NearbyActivity.StopState.StopPendingAction(it)
        } ?: NearbyActivity.StopState.IdleState
        onStopPicked(state)
    }

    // Maps the finished pending action to at most one callback, and StopNone and StopDelete
    // trigger none.
    fun handleResult(stopAction: StopAction) {
        when (stopAction) {
            is StopAction.StopNone, is StopAction.StopDelete -> { }
            is StopAction.StopIgnored -> { onStopIgnored() }
            is StopAction.StopAdded -> {
                // A StopAdded result with added false fires no callback and still returns to idle.
                if (stopAction.added) {
                    onStopAdded()
                }
            }

            is StopAction.StopAlways -> { onStopAlways() }
        }

        // Runs after every branch, so completing the pending dialog always clears it.
        onStopPicked(NearbyActivity.StopState.IdleState)
    }

    // Each stopState shows at most one dialog, and IdleState renders nothing.
    when (stopState) {
        is NearbyActivity.StopState.IdleState -> { }
        is NearbyActivity.StopState.StopActions -> {
            showStopActionDialog(
                stopState.stop,
                stopState.actions,
                actionClickListener,
                onDismiss = ::onPendingActionPicked
            )
        }

        is NearbyActivity.StopState.StopPendingAction -> {
            StopPendingActionDialog(
                stopState.pendingAction,
                stopState.pendingAction.stop,
                onCompletion = ::handleResult
            )
        }
    }
}

@Composable
private fun NearbyResultContent(
    hasUserLocation: Boolean?,
    nearbyState: NearbyViewModel.NearbyState?,
    spaceId: SpaceId,
    onLocationStopSelected: (TheLocation) -> Unit,
    onDirectionStopSelected: (Stop) -> Unit
) {
    fun openLocationPermissionSettings(
        nearbyState: NearbyViewModel.NearbyState?,
        context: Context,
        spaceId: SpaceId,
    ) {
        // This cast holds only because the helper is called solely from the NoLocation branch
        // below.
        val showPermissionRequest = (nearbyState as NearbyViewModel.NearbyState.NoLocation).showPermissionRequest
        // When the flag is false, clicking does nothing: no event is sent and no screen opens.
        if (showPermissionRequest) {
            yi13nSend("bus_location_services") {
                setSpaceId(spaceId)
            }

            val settingsIntent = Intent()
            // This standard Android action opens an app's details settings page, and the package
            // URI built next selects this app by its package name.
            settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
            val uri = Uri.fromParts("package", context.packageName, null)
            settingsIntent.setData(uri)
            context.safeStartActivity(settingsIntent)
        }
    }

    when {
        // Both null and true show the loading indicator, so nearbyState chooses the content only
        // when the flag is false.
        hasUserLocation == null || hasUserLocation -> {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                BusLoadingIndicator()
            }
        }

        else -> {
            when (nearbyState) {
                is NearbyViewModel.NearbyState.Locations -> {
                    NearbyStops(
                        nearby = nearbyState,
                        onNearbyStopsClick = { stop -> onLocationStopSelected(stop) }
                    )
                }

                is NearbyViewModel.NearbyState.Directions -> {
                    NearbyDirectionScreen(
                        directions = nearbyState,
                        onStopClicked = onDirectionStopSelected
                    )
                }

                is NearbyViewModel.NearbyState.NoLocation -> {
                    // The context is read here in composable scope because the click lambda runs
                    // outside composition and cannot read LocalContext itself.
                    val context = LocalContext.current
                    NearbyNoLocationScreen(
                        noLocation = nearbyState,
                        onClick = { openLocationPermissionSettings(nearbyState, context, spaceId) }
                    )
                }

                // When no state exists yet, an empty Box is rendered.
                null -> {
                    Box(Modifier)
                }
            }
        }
    }
}

@Composable
fun NearbyDialog(
    stopState: NearbyActivity.StopState,
    actionClickListener: ActionSheetFragment.ActionClickListener,
    onStopIgnored: () -> Unit,
    onStopAdded: () -> Unit,
    onStopAlways: () -> Unit,
    onStopPicked: (NearbyActivity.StopState) -> Unit
) {
    // Public entry point that passes every argument through unchanged.
    return NearbyDialogContent(stopState, actionClickListener, onStopIgnored, onStopAdded, onStopAlways, onStopPicked)
}

@Composable
fun NearbyResult(
    hasUserLocation: Boolean?,
    nearbyState: NearbyViewModel.NearbyState?,
    spaceId: SpaceId,
    onLocationStopSelected: (TheLocation) -> Unit,
    onDirectionStopSelected: (Stop) -> Unit
) {
    // Public entry point that passes every argument through unchanged.
    return NearbyResultContent(hasUserLocation, nearbyState, spaceId, onLocationStopSelected, onDirectionStopSelected)
}
