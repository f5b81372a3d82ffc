/*
 * Turns a pending stop event into either a dialog or an immediate StopAction.
 * StopPendingActionDialog branches on the StopEvent subtype. An add event shows a group picker,
 * and the GroupAction chosen there is carried out on a coroutine through StopAddViewModel. Alarm
 * events show their own dialogs, while delete and alarm-permission events call onCompletion
 * directly. The picker observes the view model's groups LiveData and keeps the selected row, typed
 * title and confirm flag in remembered state, which drives the confirm button, focus and keyboard.
 */
package app.bus.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bus.input.StopEvent
import app.bus.stop.StopAddViewModel
import app.model.Stop
import app.resources2.ResourceIds2
import app.ui2.BusMangoLoader
import app.util3.launchSafely as launch
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the group picker for adding one stop and reports the outcome of the chosen action through
 * onCompletion.
 */
@Composable
private fun BusAddSingleStopDialog(
    stop: Stop,
    viewModel: StopAddViewModel = viewModel(),
    onCompletion: (Result<*>?) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val groupsState = viewModel.groups.observeAsState()
    val preferenceStatus = groupsState.value?.status
    // The effect is keyed on the status, so reload runs once each time the status enters
    // NotLoadYet, not on every recomposition.
    if (preferenceStatus == PreferenceStatus.NotLoadYet) {
        LaunchedEffect(preferenceStatus) {
            viewModel.reload()
        }
    }
    val title = stringResource(ResourceIds2.title)
    val body = stringResource(ResourceIds2.body)
    // The action lambda receives the GroupAction last passed to updateState and hands it to
    // onAlarmSelectedInternal on the remembered scope.
    LorsaLia<GroupAction>(
        stop.stopName,
        title,
        body,
        null,
        true,
        false,
        { action -> coroutineScope.onAlarmSelectedInternal(onCompletion, viewModel, stop, action) },
    ) { onDismissRequest, titleElevationEnabler, buttonEnabler, updateState ->
        // -1 while no row is selected
        var selectedIndex by remember { mutableStateOf(-1) }
        // A null status means the LiveData has no value yet and is treated the same as loading.
        when (preferenceStatus) {
            null, PreferenceStatus.NotLoadYet, PreferenceStatus.Loading -> {
                // This runs on every composition while loading, so any earlier selection is
                // dropped and GroupAction.None is reported again.
                selectedIndex = -1
                updateState(GroupAction.None)
                Box(
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    BusMangoLoader(Modifier)
                }
            }

            PreferenceStatus.Loaded -> {
                val focusRequester = remember { FocusRequester() }
                val keyboardController = LocalSoftwareKeyboardController.current
                val focusManager = LocalFocusManager.current
                val listState = rememberLazyListState()
                var confirmClicked by remember { mutableStateOf(false) }
                val confirmButtonIsEnabled by remember {
                    // For example, with selectedIndex 2 the button is enabled; with 0 or -1 it
                    // stays disabled until onTitleConfirmed sets confirmClicked.
                    derivedStateOf { selectedIndex > 0 || confirmClicked }
                }
                val isScrolledUp by remember {
                    // This is true only once scrolling has stopped with the first item scrolled
                    // out of view.
                    derivedStateOf { !listState.isScrollInProgress && listState.firstVisibleItemIndex > 0 }
                }
                // Row 0 takes focus when selected, while any other row clears focus and hides the
                // keyboard; -1 does neither.
                if (selectedIndex == 0) {
                    LaunchedEffect(selectedIndex) {
                        focusRequester.requestFocus()
                    }
                } else if (selectedIndex != -1) {
                    LaunchedEffect(selectedIndex) {
                        focusRequester.freeFocus()
                        focusManager.clearFocus()
                        if (!isScrolledUp) {
                            keyboardController?.hide()
                        }
                    }
                }
                // This runs on each composition while isScrolledUp holds, so the keyboard stays
                // hidden whenever the list rests past its first item.
                if (isScrolledUp) {
                    keyboardController?.hide()
                }
                // One title is shared by every row and survives row changes, because it lives
                // outside the items block.
                var title by remember { mutableStateOf("") }
                buttonEnabler(confirmButtonIsEnabled)

                // Selects the row and reports a new group named after the typed title
                fun selectNewGroup(index: Int) {
                    selectedIndex = index
                    updateState(GroupAction.CreateGroup(title))
                }

                LazyColumn(
                    modifier = Modifier.imePadding(),
                    state = listState
                ) {
                    // Rows are keyed by position, so a row's key follows its index rather than its
                    // group.
                    val groups = groupsState.value?.data ?: emptyList()
                    itemsIndexed(
                        groups,
                        key = { index, item -> index.toString() },
                    ) { index, item ->
                        GroupItemRow(
                            item = item,
                            isSelected = selectedIndex == index,
                            title = title,
                            focusRequester = focusRequester,
                            onTitleChanged = { newTitle ->
                                title = newTitle
                                selectNewGroup(index)
                            },
                            onTitleConfirmed = { confirmClicked = true },
                            onGroupSelected = { groupId ->
                                selectedIndex = index
                                updateState(GroupAction.AddToGroup(groupId))
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps the dialog's action to a view model call and reports that call's Result. None or a null
 * action reports null without calling the view model.
 */
private fun CoroutineScope.onAlarmSelectedInternal(
    onCompletion: (Result<*>?) -> Unit,
    viewModel: StopAddViewModel,
    stop: Stop,
    action: GroupAction?
) {
    // Here launch is launchSafely imported under an alias; besides the block it is given a lambda
    // that reports null to onCompletion.
    launch({ onCompletion(null) }) {
        val result: Result<*>? =
            when (action) {
                is GroupAction.AddToGroup -> viewModel.addStopToGroup(stop, action.groupId)
                is GroupAction.CreateGroup -> viewModel.addStopToNewGroup(stop, action.title)
                is GroupAction.None, null -> null
            }
        // Both view model calls and the None branch end here, so onCompletion sees either a Result
        // or null.
        onCompletion(result)
    }
}

@Composable
fun StopPendingActionDialog(
    pendingAction: StopEvent,
    stop: Stop,
    onCompletion: (StopAction) -> Unit,
) {
    when (pendingAction) {
        is StopEvent.StopAdd -> {
            // Null and failed results both become false, e.g. null?.isSuccess == true is false.
            BusAddSingleStopDialog(
                stop = stop,
                onCompletion = { result -> onCompletion(StopAction.StopAdded(result?.isSuccess == true)) },
            )
        }

        is StopEvent.StopDelete -> {
            // This is called in the composable body, so it fires on each composition while this
            // event is pending.
            onCompletion(StopAction.StopDelete(pendingAction.groupId, pendingAction.stop))
        }

        is StopEvent.GetOnAlarm -> {
            BusGetOnAlarmDialog(
                stop = stop,
                onGetOnSelected = { onCompletion(StopAction.StopNone) },
            )
        }

        is StopEvent.GetOffAlarm -> {
            BusGetOffAlarmDialog(
                stop = stop,
                onGetOffAlarmSelected = { onCompletion(StopAction.StopNone) },
            )
        }

        is StopEvent.NotificationPermissionRequest -> {
            BusNotificationPermissionRequestDialog(
                onRequested = { decision ->
                    val action = if (decision == true) StopAction.StopAlways else StopAction.StopNone
                    onCompletion(action)
                }
            )
        }

        is StopEvent.AlarmPermissionRequest -> {
            // This event gets no dialog and completes at once with StopIgnored.
            onCompletion(StopAction.StopIgnored)
        }

    }
}
