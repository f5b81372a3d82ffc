/*
 * Shows the single dialog selected by a PassByDialogHolder state and turns each user response into
 * the next state, which it hands back through requestDialog. The composable branches on the state.
 * Each dialog's callback goes to a small private handler that may show a toast or request a
 * permission, then requests Hidden, Dismissed, PendingActionDialog or Error. Adding all stops runs
 * as a coroutine in the lifecycle scope of the current owner. Both a thrown failure and a failed
 * Result end in the Error state. No state is held here: every transition goes through
 * requestDialog.
 */
package passby.dialog

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.bus.dialog.StopAction
import app.bus.dialog.StopPendingActionDialog
import app.bus.input.showStopActionDialog
import app.mail.MailAction
import app.model.Stop
import app.preference.dialog.PromotionDialog as promotionDialogForPopup
import app.preference.dialog.SendRatingFeedbackDialog as sendRatingFeedbackDialog
import app.preference.dialog.PreferenceErrorDialog as showPreferenceErrorDialog
import app.resources2.ResourceIds2
import app.util3.CoroutineUtils.launchCatching as launch
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.passby.PassByDialogHolder
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun PassByDialog(
    dialog: PassByDialogHolder.DialogState,
    logAddStops: (Boolean) -> Unit,
    showAlarmPermissionToast: () -> Unit,
    showStopAddedToast: () -> Unit,
    requestNotificationPermission: () -> Unit,
    addStopsToNewGroup: suspend (List<Stop>, String) -> Result<Unit>,
    requestDialog: (PassByDialogHolder.DialogState) -> Unit
) {
    // Read during composition so that the confirm callback below, which runs later, can still
    // launch in this owner's lifecycle scope.
    val lifecycleOwner = LocalLifecycleOwner.current
    when (dialog) {
        is PassByDialogHolder.DialogState.ActionDialog -> {
            // A non-null stopEvent moves on to the pending-action dialog for the same stop, and
            // null closes the dialog.
            showStopActionDialog(dialog.stop, dialog.stopAction, dialog.sender) { stopEvent ->
                if (stopEvent != null) {
                    requestDialog.invoke(
                        PassByDialogHolder.DialogState.PendingActionDialog(stopEvent, dialog.stop))
                } else {
                    requestDialog.invoke(PassByDialogHolder.DialogState.Hidden)
                }
            }
        }
        is PassByDialogHolder.DialogState.AddAllStop -> {
            val name: String = dialog.name
            val message: String = stringResource(ResourceIds2.addAllStopsMessage)
            val positiveButton: String = stringResource(ResourceIds2.addAllStopsPositiveButton)
            val negativeButton: String = stringResource(ResourceIds2.addAllStopsNegativeButton)
            // Both null and false from the dialog count as declined, because the check below is
            // confirmed != true.
            LorsaLiaWithBody(name, positiveButton, negativeButton, true, message) { confirmed: Boolean? ->
                launch(lifecycleOwner.lifecycleScope, { error -> onAddStopsError(requestDialog, error) }) {
                    val nextDialog: PassByDialogHolder.DialogState
                    var stopsAdded: Boolean
                    if (confirmed != true) {
                        logAddStops.invoke(false)
                        nextDialog = PassByDialogHolder.DialogState.Hidden
                        stopsAdded = false
                    } else {
                        logAddStops.invoke(true)
                        // Suspends while the dialog's stops are added to a new group that takes
                        // the dialog's name.
                        val result: Result<Unit> = addStopsToNewGroup.invoke(dialog.stops, dialog.name)
                        if (result.isSuccess) {
                            nextDialog = PassByDialogHolder.DialogState.Hidden
                            stopsAdded = true
                        } else {
                            val exceptionOrNull: Throwable? = result.exceptionOrNull()
                            nextDialog = if (exceptionOrNull != null) {
                                PassByDialogHolder.DialogState.Error(exceptionOrNull)
                            } else {
                                PassByDialogHolder.DialogState.Hidden
                            }
                            stopsAdded = false
                        }
                    }
                    // The next state is requested before the toast. The toast appears only when
                    // stops were actually added, never after a decline or a failure.
                    requestDialog.invoke(nextDialog)
                    if (stopsAdded) {
                        showStopAddedToast.invoke()
                    }
                }
            }
        }
        is PassByDialogHolder.DialogState.AppPromo -> {
            promotionDialogForPopup(dialog.popup) { mailAction -> onMailAction(requestDialog, mailAction) }
        }
        is PassByDialogHolder.DialogState.Dismissed -> {
            sendRatingFeedbackDialog { onRatingFeedbackDismissed(requestDialog) }
        }
        is PassByDialogHolder.DialogState.PendingActionDialog -> {
            StopPendingActionDialog(dialog.pendingAction, dialog.stop) { result ->
                onStopActionResult(
                    showAlarmPermissionToast, showStopAddedToast, requestNotificationPermission, requestDialog, result)
            }
        }
        is PassByDialogHolder.DialogState.Error -> {
            // Only a PreferenceException supplies its own code. Any other throwable, such as one
            // from the launch error path, shows as Unspecified.
            val errorCode: ErrorCode =
                (dialog.throwable as? PreferenceException)?.error ?: ErrorCode.Unspecified
            showPreferenceErrorDialog(errorCode) { onErrorDialogDismissed(requestDialog) }
        }
        is PassByDialogHolder.DialogState.Hidden -> Unit
    }
}

/**
 * Whatever the action, this handler ends by requesting Hidden after at most one side effect, so
 * the pending dialog always closes.
 */
private fun onStopActionResult(
    showAlarmPermissionToast: () -> Unit,
    showStopAddedToast: () -> Unit,
    requestNotificationPermission: () -> Unit,
    requestDialog: (PassByDialogHolder.DialogState) -> Unit,
    action: StopAction
) {
    when (action) {
        is StopAction.StopDelete, is StopAction.StopNone -> Unit
        is StopAction.StopIgnored -> {
            // The alarm-permission toast is limited to API level 31 and above. On older versions,
            // an ignored stop just closes the dialog.
            if (Build.VERSION.SDK_INT >= 31) {
                showAlarmPermissionToast.invoke()
            }
        }
        is StopAction.StopAdded -> {
            // StopAdded with added false shows no toast but still closes the dialog.
            if (action.added) {
                showStopAddedToast.invoke()
            }
        }
        is StopAction.StopAlways -> requestNotificationPermission.invoke()
    }
    requestDialog.invoke(PassByDialogHolder.DialogState.Hidden)
}

/**
 * Closing the error dialog only hides it and never retries adding the stops.
 */
private fun onErrorDialogDismissed(requestDialog: (PassByDialogHolder.DialogState) -> Unit) {
    requestDialog.invoke(PassByDialogHolder.DialogState.Hidden)
}

/**
 * Closing the rating feedback dialog, reached after SendMail, ends the flow in Hidden.
 */
private fun onRatingFeedbackDismissed(requestDialog: (PassByDialogHolder.DialogState) -> Unit) {
    requestDialog.invoke(PassByDialogHolder.DialogState.Hidden)
}

// Sending mail moves on to the rating feedback dialog; anything else hides the dialog.
private fun onMailAction(requestDialog: (PassByDialogHolder.DialogState) -> Unit, mailAction: MailAction?) {
    requestDialog.invoke(
        when (mailAction) {
            MailAction.SendMail -> PassByDialogHolder.DialogState.Dismissed
            MailAction.Migration -> PassByDialogHolder.DialogState.Hidden
            null -> PassByDialogHolder.DialogState.Hidden
        }
    )
}

/**
 * Wraps the throwable unchanged, so the error dialog derives its code from it using the same rule
 * as a failed Result.
 */
private fun onAddStopsError(requestDialog: (PassByDialogHolder.DialogState) -> Unit, error: Throwable) {
    requestDialog.invoke(PassByDialogHolder.DialogState.Error(error))
}
