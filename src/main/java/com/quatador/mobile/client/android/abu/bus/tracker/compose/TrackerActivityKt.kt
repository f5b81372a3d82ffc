/*
 * Turns the tracker view model's current UI event into the dialog or callback it needs, and sends
 * each dialog's outcome back to the view model. DisplayTrackerDialogs hands off to TrackerDialogs,
 * which branches on the event type. The add/edit dialog runs the view model's bus update or
 * creation in the lifecycle scope and forwards the returned Result. The result handlers then clear
 * the event, show the promotion, or pass the error to handleError. Most handlers finish by calling
 * clearUiEvent.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.account.AccountValidateDialog
import app.account.ValidateAccountUseCase
import app.mail.MailAction
import app.preference.dialog.PromotionDialog as promotionDialogForPopup
import app.preference.dialog.PreferenceErrorDialog as showPreferenceErrorDialog
import app.tracker.ui.TrackerModel
import app.tracker2.TrackerEditDialog
import app.tracker2.TrackerFunctionDialog
import app.tracker2.TrackerSortDialog as sortDialog
import kotlinx.coroutines.launch
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import input.InputResult
import input.ItemAction
import app.collections.CollectionUtils

/**
 * Shared by the create and edit branches: a null tracker means create, a non-null one means edit.
 * The scope comes from the composition's lifecycle owner, so the launched view model call is tied
 * to that lifecycle.
 */
@Composable
private fun TrackerDetailDialog(
    tracker: TrackerModel?,
    onResult: (Result<Any?>?) -> Unit
) {
    val scope = LocalLifecycleOwner.current.lifecycleScope
    val viewModel: TrackerViewModel = viewModel()
    TrackerEditDialog(tracker) { input , result ->
        onTrackerDetailLoaded(scope, onResult, viewModel, input, result)
    }
}

private fun onTrackerDetailLoaded(
    scope: LifecycleCoroutineScope,
    onResult: (Result<Any?>?) -> Unit,
    viewModel: TrackerViewModel,
    model: TrackerModel?,
    result: List<InputResult>?
) {
    // A null result from the edit dialog is reported as null at once, without launching a
    // coroutine. Otherwise the suspend call runs and its Result is forwarded, so onResult is
    // called once on either path.
    if (result != null) scope.launch {
        val returnedResult = if (model != null) {
            // edit
            val old = RemoteBusGroup.BusGroup.Bus(model.alias, model.busId, model.remoteBusId)
            // Expects at least two inputs: the first entry's text goes in the alias position and
            // the second in the bus id position, matching the order used for the old bus above.
            val new = RemoteBusGroup.BusGroup.Bus(result[0].text, result[1].text)
            viewModel.updateBus(old, new)
        } else {
            // create
            viewModel.addBus(result[0].text, result[1].text)
        }
        onResult(returnedResult)
    } else onResult(null)
}

@Composable
private fun TrackerDialogs(
    event: TrackerViewModel.UiEvent?,
    onBusy: (Boolean) -> Unit,
    onSortChanged: (Boolean) -> Unit,
    onAccountState: (ValidateAccountUseCase.ValidationState) -> Unit,
    onAction: (ItemAction?, TrackerModel) -> Unit,
    onMigration: () -> Unit
) {
    val viewModel: TrackerViewModel = viewModel()
    when (event) {
        // No event means no dialog is composed.
        null -> return
        is TrackerViewModel.UiEvent.Dismiss -> {
            // The create flow's outcome goes through onRemoteResult, so a successful add leads to
            // the promotion rather than simply clearing the event.
            TrackerDetailDialog(null) { result ->
                onRemoteResult(onBusy, viewModel, result)
            }
        }
        is TrackerViewModel.UiEvent.Edit -> {
            TrackerDetailDialog(event.model) { result ->
                onResultHandled(viewModel, result)
            }
        }
        is TrackerViewModel.UiEvent.Function -> {
            TrackerFunctionDialog(event.model, onAction)
        }
        is TrackerViewModel.UiEvent.Reload -> {
            val scope = LocalLifecycleOwner.current.lifecycleScope
            // Uses an empty list when the trackers have not loaded yet, so the sort dialog still
            // opens.
            val models = CollectionUtils.toItemList(viewModel.trackers.value ?: emptyList())
            sortDialog(models) { item, reorder ->
                onTrackersChanged(
                    scope,
                    onSortChanged,
                    viewModel,
                    item,
                    reorder
                )
            }
        }
        is TrackerViewModel.UiEvent.Promotion -> {
            promotionDialogForPopup(event.popup) { action ->
                onActionCompleted(onMigration, viewModel, action)
            }
        }
        is TrackerViewModel.UiEvent.AccountEvent -> {
            onAccountState.invoke(event.event)
        }
        is TrackerViewModel.UiEvent.Loading -> {
            // for validating
            AccountValidateDialog()
        }
        is TrackerViewModel.UiEvent.Error -> {
            // Any error that is not a PreferenceException is shown as ErrorCode.Unspecified.
            val item = (event.error as? PreferenceException)?.error ?: ErrorCode.Unspecified
            showPreferenceErrorDialog(item) {
                onDismissRequested(viewModel)
            }
        }
    }
}

private fun onDismissRequested(viewModel: TrackerViewModel) {
    viewModel.clearUiEvent()
}

private fun onRemoteResult(onBusy: (Boolean) -> Unit, viewModel: TrackerViewModel, result: Result<Any?>?) {
    // Busy is true for any returned result, success or failure, and false only when the dialog was
    // cancelled.
    onBusy(result != null)
    if (result != null) {
        result.onSuccess {
            // show promo!
            viewModel.showPromo()
        }.onFailure { error ->
            viewModel.handleError(error)
        }
    } else {
        // cancel
        viewModel.clearUiEvent()
    }
}

private fun onResultHandled(viewModel: TrackerViewModel, result: Result<Any?>?) {
    // Both a cancel (null) and a success clear the event; only a failure goes to handleError.
    result?.let {
        val exception = result.exceptionOrNull()
        if (exception == null) {
            viewModel.clearUiEvent()
        } else viewModel.handleError(exception)
    } ?: viewModel.clearUiEvent()
}

private fun onTrackersChanged(
    scope: LifecycleCoroutineScope,
    onSortChanged: (Boolean) -> Unit,
    viewModel: TrackerViewModel,
    trackers: List<Int>,
    result: Boolean
) {
    scope.launch {
        // The callback learns whether the order changed before reorderBus runs. The reorder is
        // applied only when the flag is true, and the event is cleared either way.
        onSortChanged.invoke(result)
        if (result)  viewModel.reorderBus(trackers.toIntArray())
        viewModel.clearUiEvent()
    }
}

private fun onActionCompleted(onMigration: () -> Unit, viewModel: TrackerViewModel, action: MailAction?) {
    when (action) {
        MailAction.Migration -> onMigration()
        MailAction.SendMail -> {
            // do nothing
        }
        null -> {
            // do nothing
        }
    }
    // Runs after every branch, including a null action, so each promotion outcome ends the event.
    viewModel.clearUiEvent()
}

@Composable
fun DisplayTrackerDialogs(
    event: TrackerViewModel.UiEvent?,
    onBusy: (Boolean) -> Unit,
    onSortChanged: (Boolean) -> Unit,
    onAccountState: (ValidateAccountUseCase.ValidationState) -> Unit,
    onAction: (ItemAction?, TrackerModel) -> Unit,
    onMigration: () -> Unit
) {
    // Public entry point; it only forwards its arguments unchanged.
    TrackerDialogs(event, onBusy, onSortChanged, onAccountState, onAction, onMigration)
}
