/*
 * Shows two permission dialogs through LorsaLiaWithBody and turns the Boolean? it reports into a
 * choice enum, then into a caller callback. The upgrade dialog maps to PreciseLocationChoice and
 * the rationale dialog maps to RationaleChoice. RationaleScreen draws its dialog only while the
 * shared state holds a value, so the caller hides it by setting that state to null.
 */
package com.quatador.mobile.client.android.abu.bus.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody
import app.estimation.AppPreferences
import app.resources2.ResourceIds2

/**
 * Shows dialog that offers to upgrade location access to precise.
 * Returns the user choice via [onResult] callback.
 */
@Composable
private fun LocationUpgradeDialog(onResult: (choice: PreciseLocationChoice) -> Unit) {
    val title = stringResource(id = ResourceIds2.locationUpgradeTitle)
    val description = stringResource(id = ResourceIds2.locationUpgradeDescription)
    val confirmText = stringResource(id = ResourceIds2.locationUpgradeConfirm)
    val dismissText = stringResource(id = ResourceIds2.locationUpgradeDismiss)
    // Any answer other than true, including null, counts as cancel, so a dismissal without a pick
    // is treated as a refusal.
    val choice = { agreed: Boolean? ->
        when(agreed) {
            true -> onResult(PreciseLocationChoice.TurnOnPrecise)
            false, null -> onResult(PreciseLocationChoice.Cancel)
        }
    }
    LorsaLiaWithBody(
        title = title,
        confirmButtonText = confirmText,
        dismissButtonText = dismissText,
        body = description,
        onClick = choice
    )
}

/**
 * Shows the location upgrade dialog and calls [onTurnOnPrecise] or [onCancel]
 * according to the user choice.
 */
@Composable
fun LocationUpgradeScreen(
    onTurnOnPrecise: () -> Unit,
    onCancel: () -> Unit
){
    LocationUpgradeDialog { result ->
        when(result){
            PreciseLocationChoice.TurnOnPrecise -> onTurnOnPrecise()
            PreciseLocationChoice.Cancel -> onCancel()
        }
    }
    // This runs on every composition of the screen, before the user answers and whichever button
    // is pressed.
    AppPreferences.isNeverCheckFineLocationPermissionAgain = true
}

/**
 * Shows the rationale with caller-supplied text and reports the answer as a RationaleChoice.
 */
@Composable
private fun RationaleDialog(
    title: String, description: String, onResult: (choice: RationaleChoice) -> Unit
) {
    val confirmText = stringResource(id = ResourceIds2.rationaleConfirm)
    val dismissText = stringResource(id = ResourceIds2.rationaleDismiss)
    // True means asking is allowed; false and null both map to DontAskAgain.
    val choice = { agreed: Boolean? ->
        when(agreed) {
            true -> onResult(RationaleChoice.OkToAsk)
            false, null -> onResult(RationaleChoice.DontAskAgain)
        }
    }
    LorsaLiaWithBody(
        title = title,
        confirmButtonText = confirmText,
        dismissButtonText = dismissText,
        body = description,
        onClick = choice
    )
}

@Composable
fun RationaleScreen(
    state: MutableState<PermissionActivity.RationaleDialogData?>, // non-null show dialog
    onDisplayed: () -> Unit, // called when the dialog is shown
    onOkToAsk: () -> Unit,
    onDontAskAgain: () -> Unit
) {
    // Destructuring uses the data's first two components as title and description. onDisplayed
    // runs again on each recomposition while the state stays non-null.
    state.value?.let { (title: String, description: String) ->
        onDisplayed()
        RationaleDialog(title, description) {
            when(it) {
                RationaleChoice.OkToAsk -> onOkToAsk()
                RationaleChoice.DontAskAgain -> onDontAskAgain()
            }
        }
    }
}
