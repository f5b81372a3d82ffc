/*
 * Hosts the tracker screen in Compose, reading every piece of state from one TrackerViewModel.
 * onCreate sets the content and asks the view model to load trackers. The composables observe the
 * view model's trackers, error and dialog LiveData, and the current dialog state decides which
 * single dialog TrackerDialogs draws. Dialog callbacks report back to the view model (add, update,
 * delete, save, migrate) and mostly end by dismissing the dialog or passing a failure to
 * showError. Suspending work runs in lifecycleScope, and onResume/onPause forward to the view
 * model's resume and pause.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import actions.TrackerAction
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import base.BaseComposeActivity
import com.quatador.mobile.client.android.abu.bus.bus.BusTrackActivity
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import kotlinx.coroutines.launch as launchTask
import app.util3.setActionBarTitle
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.setupActionBar
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.snackbar
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.toColor
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.toast
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.tracker.compose.TrackerViewModel.TrackerDialogState
import connectivity.ConnectivityHelper
import privacy.ErrorDialog
import app.preference.dialog.MigrationDialog
import favorites.FavoritesMigrationOptions
import migration.MigrationAction
import models.StopId
import res.R
import slider.TrackerSlider
import bus.theme.BusTheme
import app.bus.style.BusTopAppBar
import trackers.TrackerIcons
import trackers.TrackerItem
import trackers.TrackerState
import trackerui.TrackerInputDialog
import app.tracker2.TrackerList
import trackerui.TrackerSaveSelection
import trackerui.TrackerSelector

class TrackerComposeActivity : BaseComposeActivity() {
    /**
     * Built lazily from the activity's view model store, so the same instance is returned on every
     * access and survives configuration changes; the factory is given 10L.
     */
    private val viewModelLazy = ViewModelLazy(TrackerViewModel::class, { viewModelStore }, { TrackerViewModel.Factory(10L) }, { defaultViewModelCreationExtras })
    private val trackerState = TrackerState()
    /**
     * When the migration activity returns, trackers are reloaded so migrated entries appear in the
     * list.
     */
    private val migrationLauncher = MigrationActivity.ResultLauncher(this) { getViewModelFor(this).loadTrackers() }
    /**
     * Last value reported by TrackerSlider, used as the snackbar's bottom offset. It is a plain
     * field, not Compose state, so changing it never triggers recomposition.
     */
    private var sliderValue: Int = 0

    private val trackerViewModel: TrackerViewModel get() = viewModelLazy.value


    @Composable
    private fun TrackerScaffold() {
        // Observing the dialog LiveData as state makes every new dialog value recompose the
        // scaffold and swap the dialog shown by TrackerDialogs.
        val viewModel = getViewModelFor(this)
        val dialog by viewModel.dialog().observeAsState()

        Scaffold(topBar = {
            BusTopAppBar(stringResource(id = R.string.tracker_screen_title), actions = {
                TopAppBarActions()
            })
        }, content = { _ ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Both observed values are null until their LiveData first emits, and TrackerList
                // receives them as they are.
                val error = getViewModelFor(this@TrackerComposeActivity).error().observeAsState().value
                // weight(1f) lets the list take all height left over after the slider below it is
                // measured.
                TrackerList(modifier = Modifier.fillMaxWidth().weight(1f), trackers = getViewModelFor(this@TrackerComposeActivity).trackers().observeAsState().value, error = error, viewModel = getViewModelFor(this@TrackerComposeActivity), onTrackerClick = { selected -> getViewModelFor(this@TrackerComposeActivity).selectTracker(selected) })
                // The slider only records its value here; nothing else reacts to it until the next
                // snackbar is shown.
                TrackerSlider(onValueChange = { value -> sliderValue = value })
            }
            TrackerDialogs(dialog)
        })
    }

    /**
     * Handles the choice made in the tracker selector dialog. A null action means the dialog
     * closed without a choice, so it is only dismissed.
     */
    private fun handleTrackerAction(action: TrackerAction?, tracker: TrackerItem) {
        when (action) {
            TrackerAction.Edit -> getTrackerViewModel().editTracker(tracker)
            TrackerAction.Delete -> {
                lifecycleScope.launchTask {
                    // If the activity is no longer resumed when the coroutine runs, the dialog is
                    // dismissed and nothing is deleted.
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        getTrackerViewModel().dismissDialog()
                        return@launchTask
                    }
                    // deleteTracker returns a Result. A failure goes to showError instead of
                    // dismissing, so the dialog is not simply closed on error.
                    val error = getTrackerViewModel().deleteTracker(tracker.routeName, tracker.plateNumber, tracker.direction).exceptionOrNull()
                    if (error != null) {
                        getTrackerViewModel().showError(error)
                    } else {
                        getTrackerViewModel().dismissDialog()
                    }
                }
            }
            TrackerAction.ShowMap -> {
                BusTrackActivity.start(this, tracker.routeName, tracker.plateNumber)
                getTrackerViewModel().dismissDialog()
            }
            TrackerAction.GotoRoute -> {
                val routeId = tracker.routeId
                val pathId = tracker.pathId
                val stopId = tracker.stopId
                // -1 marks a tracker without a known route
                if (routeId != -1) {
                    // Only routeId, pathId and stopId come from the tracker; every other StopId
                    // field is passed as an empty string or zero.
                    RouteActivityV2.start(this, StopId("", routeId, "", pathId, "", stopId, "", 0, 0.0, 0.0))
                } else {
                    // Shown as a non-error snackbar, and the dialog is still dismissed below.
                    showSnackbar(getString(R.string.route_not_exists), false)
                }
                getTrackerViewModel().dismissDialog()
            }
            null -> getTrackerViewModel().dismissDialog()
            else -> {}
        }
    }


    private fun showSnackbar(text: String, isError: Boolean) {
        // The snackbar is lifted by the current slider value, e.g. a slider at 40 gives
        // bottomOffset 40, so it stays clear of the slider.
        snackbar(text, isError, bottomOffset = sliderValue, action = null)
    }

    @Composable
    private fun TopAppBarActions() {
        // startEditing returns a Result. Only a failure is handled here, with a generic toast;
        // success is left to the view model's state.
        IconButton(onClick = {
            getViewModelFor(this@TrackerComposeActivity).startEditing().onFailure {
                toast(getString(R.string.something_went_wrong))
            }
        }, content = TrackerIcons.edit)

        // Same pattern as editing: a failed startAdding shows the generic toast.
        IconButton(onClick = {
            getViewModelFor(this@TrackerComposeActivity).startAdding().onFailure {
                toast(getString(R.string.something_went_wrong))
            }
        }, content = TrackerIcons.add)
    }

    /**
     * Returns the view model of the activity passed in; every call in this class passes this
     * activity.
     */
    private fun getViewModelFor(activity: TrackerComposeActivity): TrackerViewModel {
        return activity.trackerViewModel
    }

    @Composable
    private fun TrackerDetailDialog(item: TrackerItem?, onDismiss: (Result<*>?) -> Unit) {
        // values is null when the input dialog is cancelled. Otherwise values[0] and values[1]
        // fill the first two Bus arguments, matching routeName and plateNumber in the existing
        // bus, so at least two entries are required.
        TrackerInputDialog(item) { selected, values ->
            if (values != null) {
                lifecycleScope.launchTask {
                    // With a selected tracker the old bus is replaced by the edited one; without
                    // one a new tracker is added.
                    val result = if (selected != null) {
                        getViewModelFor(this@TrackerComposeActivity).updateTracker(
                            RemoteBusGroup.BusGroup.Bus(selected.routeName, selected.plateNumber, selected.direction),
                            RemoteBusGroup.BusGroup.Bus(values[0].value, values[1].value)
                        )
                    } else {
                        getViewModelFor(this@TrackerComposeActivity).addTracker(
                            values[0].value,
                            values[1].value
                        )
                    }
                    // onDismiss receives the Result of the add or update call, or null on cancel
                    // (see below).
                    onDismiss(result)
                }
            } else {
                onDismiss(
                    null
                )
            }
        }
    }

    @Composable
    private fun TrackerDialogs(dialog: TrackerDialogState?) {
        dialog?.let { state ->
            when (state) {
                is TrackerDialogState.Detail -> {
                    // A cancel gives a null result, so the error is null and the dialog is
                    // dismissed, the same as a success.
                    TrackerDetailDialog(item = state.tracker) { result ->
                        val error = result?.exceptionOrNull()
                        if (error == null) {
                            getViewModelFor(this).dismissDialog()
                        } else {
                            getViewModelFor(this).showError(error)
                        }
                    }
                }

                is TrackerDialogState.Save -> {
                    // Offers the trackers currently held in LiveData, or an empty list if none
                    // have been loaded yet.
                    TrackerSaveSelection(
                        getViewModelFor(this).trackers().value ?: listOf()
                    ) { items, result ->
                        lifecycleScope.launchTask {
                            // The result is logged whether the user confirmed or not. Trackers are
                            // saved only on confirmation, and the dialog is dismissed either way.
                            trackerState.logSaveResult(result)
                            if (result) {
                                getViewModelFor(this@TrackerComposeActivity).saveTrackers(
                                    items.toIntArray()
                                )
                            }
                            getViewModelFor(this@TrackerComposeActivity).dismissDialog()
                        }
                    }
                }

                is TrackerDialogState.Tracker -> {
                    // The selector's chosen action and tracker go to handleTrackerAction.
                    TrackerSelector(state.tracker) { action, tracker ->
                        handleTrackerAction(action, tracker)
                    }
                }

                is TrackerDialogState.Spinner -> {
                    ConnectivityHelper.Spinner()
                }

                is TrackerDialogState.Error -> {
                    // Only a PreferenceException carries an ErrorCode; any other error is shown as
                    // ErrorCode.Unspecified.
                    val error = (state.error as? PreferenceException)?.let { exception ->
                        exception.error
                    } ?: ErrorCode.Unspecified
                    ErrorDialog(error) { getViewModelFor(this).dismissDialog() }
                }

                is TrackerDialogState.Migration -> {
                    // Only MigrationAction.Migration launches the migration activity. Any action,
                    // including that one, then dismisses the dialog.
                    MigrationDialog(state.option) { action ->
                        when (action) {
                            MigrationAction.Migration -> {
                                // The resource colour is resolved against this activity before the
                                // launcher is called.
                                val themeColor = R.color.migration_theme.toColor(this@TrackerComposeActivity)
                                getMigrationLauncher().launch(
                                    themeColor, FavoritesMigrationOptions(
                                        getTrackerState().achievementId,
                                        getTrackerState().achievementStage,
                                        "bus_tracking_remote_tutorial",
                                        "bus_tracking_remote_data_error",
                                        "bus_tracking_remote_error"
                                    )
                                )
                            }

                            else -> {}
                        }
                        getViewModelFor(this).dismissDialog()
                    }
                }

                is TrackerDialogState.Loading -> {
                    // Reuses the input dialog with no item, so a submit always takes the add path.
                    TrackerDetailDialog(item = null) { result ->
                        getTrackerState().logAddResult(result != null)
                        // On success onTrackerAdded is called and dismissDialog is not; a failure
                        // goes to showError; a cancel only dismisses.
                        if (result != null) {
                            if (result.isSuccess) {
                                getViewModelFor(this).onTrackerAdded()
                            }
                            result.exceptionOrNull()?.let { exception ->
                                getViewModelFor(this).showError(
                                    exception
                                )
                            }
                        } else {
                            getViewModelFor(this).dismissDialog()
                        }
                    }
                }

                is TrackerDialogState.Progress -> {
                    // Dismissing cancels the progress. Confirming always reloads trackers, and
                    // when doneScan is false a tracker_migrated snackbar is shown with isError
                    // true, but only if the activity is resumed when the coroutine runs.
                    ConnectivityHelper.TrackerProgress(this, state.data, getViewModelFor(this), onDismiss = {
                        getViewModelFor(this).cancelProgress()
                    }, onConfirm = { doneScan ->
                        getViewModelFor(this).loadTrackers()
                        if (!doneScan) {
                            lifecycleScope.launchTask {
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                    showSnackbar(
                                        getString(R.string.tracker_migrated),
                                        true
                                    )
                                }
                            }
                        }
                    })
                }

                else -> {}
            }
        }
    }

    /**
     * The Scaffold's content padding parameter is ignored on purpose (the lambda discards it),
     * which is what this suppression covers.
     */
    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Action bar setup and title come before setContent, then loading starts.
        setupActionBar()
        setActionBarTitle(R.string.tracker_screen_title)
        setContent { BusTheme { TrackerScaffold() } }
        // Loading is started after the content is set; the composables pick up the result through
        // the observed LiveData.
        getTrackerViewModel().loadTrackers()
    }

    override fun onPause() {
        super.onPause()
        // The view model is paused after the base class has handled onPause.
        getTrackerViewModel().pause()
    }

    override fun onResume() {
        super.onResume()
        // Tracker state is reset on every resume, before the view model resumes.
        getTrackerState().reset()
        getTrackerViewModel().resume()
    }

    private fun getTrackerViewModel(): TrackerViewModel {
        return trackerViewModel
    }

    private fun getTrackerState(): TrackerState {
        return trackerState
    }

    private fun getMigrationLauncher(): MigrationActivity.ResultLauncher {
        return migrationLauncher
    }

    companion object {
        /**
         * Builds an explicit intent for this screen with no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TrackerComposeActivity::class.java)
        }
    }
}
