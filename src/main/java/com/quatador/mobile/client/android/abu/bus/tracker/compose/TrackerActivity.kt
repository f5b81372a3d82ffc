/*
 * Shows the user's tracked buses in a Compose screen built from a top bar, a list, a banner ad and
 * dialogs, all driven by TrackerViewModel. The screen observes the view model's LiveData (uiEvent,
 * trackers, error, adView) as Compose state. Taps go back to the view model, which then emits a ui
 * event; DisplayTrackerDialogs draws that event and hands chosen actions to
 * onTrackerFunctionClicked. onCreate installs this activity's ad factory, then starts an ad load
 * and a reload, and polling runs only between onResume and onPause. The snackbar offset is shared
 * state: the banner writes it and showSnackbar reads it.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.account.handleValidationResult
import app.account.validateAccount
import ads.AdConfig
import app.bus.input.ItemLabelIds
import app.bus.input.SecondaryLabelIds
import app.util3.isAuthFailure
import app.base.BaseActivity
import app.bus.style.BusTopAppBar
import bus.theme.BusTheme
import app.migration.MigrationI13NPayload
import app.tracker.ui.TrackerModel
import app.tracker.ui.VehicleTrackingAnalytics
import app.model.Stop
import app.tracker2.TrackerList as trackerList
import app.ui2.BusBannerAd
import app.util3.getScreenWidthDp
import app.util3.keepScreenOn
import kotlinx.coroutines.launch as launchTask
import app.util3.resourceToPixelSize
import app.util3.setActionBarTitleRes
import app.util3.showSnackbar
import app.util3.showToast
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.bus.BusTrackActivity
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import input.ItemAction as TrackerFunction
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import kotlinx.collections.immutable.toImmutableList

class TrackerActivity : BaseActivity() {

    /**
     * Logs the screen view and the add and sort events, and supplies the screen and category for
     * the migration payload.
     */
    private val analytics = VehicleTrackingAnalytics()

    /**
     * Stays 0 until BusBannerAd reports a value; every snackbar from this activity uses it as
     * bottomOffset.
     */
    private var snackbarBottomMargin = 0

    /**
     * The callback reloads the tracker list, so data changed by a migration shows up on this
     * screen.
     */
    private val migrationObserver = MigrationActivity.MigrationObserver(this) {
        viewModel.reload()
    }

    private val viewModel by viewModels<TrackerViewModel> {
        // The ad view factory takes this activity's lifecycle. The view model outlives a recreated
        // activity, so onCreate hands it each new activity's own factory.
        TrackerViewModel.ViewModelFactory(10L, adLoader = BusAdViewFactory(this, lifecycle))
    }

    /**
     * Always passes the current banner offset and never adds an action button.
     */
    private fun showSnackbar(message:String, isAlert:Boolean){
        showSnackbar(message, isAlert, bottomOffset = snackbarBottomMargin, action = null)
    }

    /**
     * Routes a menu choice for one tracker. The null, map and route cases clear the ui event
     * themselves, Edit leaves it to editBus, and Delete clears it only on success or when skipped.
     */
    private fun onTrackerFunctionClicked(function: TrackerFunction?, model: TrackerModel) {
        when(function) {
            null -> {
                viewModel.clearUiEvent()
            }
            TrackerFunction.Edit -> {
                viewModel.editBus(model)
            }
            TrackerFunction.Delete -> {
                // alias and busId are read from the model before the lifecycle check, and
                // remoteBusId is read at the call.
                lifecycleScope.launchTask {
                    val alias = model.alias
                    val busId = model.busId
                    // A delete is performed only while the activity is resumed; otherwise the
                    // event is cleared and nothing is removed. On failure the error goes to
                    // handleError and the event is not cleared here.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        viewModel.removeBus(alias, busId, model.remoteBusId).onFailure {
                            viewModel.handleError(it)
                        }.onSuccess {
                            viewModel.clearUiEvent()
                        }
                    }else{
                        viewModel.clearUiEvent()
                    }
                }
            }
            TrackerFunction.ShowMap -> {
                // Opens the map for this bus, then clears the event so the menu does not reappear
                // on return.
                BusTrackActivity.start(this, model.alias, model.busId)
                viewModel.clearUiEvent()
            }
            TrackerFunction.GotoRoute -> {
                val routeKey = model.routeKey
                val pathId = model.pathId
                val stopId = model.stopId
                // A routeKey of -1 means no route: for example routeKey 42 opens the route screen,
                // while -1 shows a non-alert snackbar.
                if(routeKey != -1) {
                    // Only routeKey, pathId and stopId carry data; the other fields are blank
                    // strings and zeros.
                    val stop = Stop("", routeKey, "", pathId, "", stopId,"",0,0.0,0.0)
                    RouteActivityV2.startForStop(this, stop)
                }else{
                    showSnackbar(getString(R.string.tracker_route_not_found), false)
                }
                // Runs in both branches, so the menu closes whether or not a route was found.
                viewModel.clearUiEvent()
            }
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays awake while this activity is shown, so live positions remain visible.
        keepScreenOn()
        setActionBarTitleRes(R.string.tracker_title)
        setContent {
            BusTheme {
                // Each new ui event recomposes DisplayTrackerDialogs with the dialog to show; null
                // shows none.
                val dialogState by viewModel.uiEvent.observeAsState()
                Scaffold(topBar = {
                    BusTopAppBar(title = stringResource(R.string.tracker_title), actions = {
                        IconButton(
                            onClick = {
                                val error = viewModel.dismiss().exceptionOrNull()
                                if(error != null) {
                                    // The Edit icon calls dismiss; only a failure is reported, as
                                    // a toast, and a success result is ignored.
                                    this@TrackerActivity.showToast(getString(R.string.tracker_action_error))
                                }
                            }
                        ) {
                            Icon(Icons.Filled.Edit, contentDescription = null)
                        }
                        IconButton(
                            onClick = {
                                val error = viewModel.requestReload().exceptionOrNull()
                                if(error != null) {
                                    // The List icon asks for a reload; as with Edit, only a
                                    // failure shows a toast.
                                    this@TrackerActivity.showToast(getString(R.string.tracker_action_error))
                                }
                            }
                        ) {
                            Icon(Icons.Filled.List, contentDescription = null)
                        }
                    })
                }, content = { innerPadding ->
                    Column(modifier = Modifier.padding(innerPadding)) {

                        val ad = viewModel.adView.observeAsState()
                        // Turns a load error into the empty view's state; with no error, null is
                        // passed and the list draws normally.
                        val error = viewModel.error.observeAsState().value?.let {
                            emptyStateFromError(it)
                        }

                        // The list stays null until trackers first arrive, and is converted to an
                        // immutable list for the Compose list.
                        val trackList = viewModel.trackers.observeAsState().value?.let {
                            it.toImmutableList()
                        }

                        // weight(1f) gives the list all height left over after the banner below
                        // it.
                        trackerList(modifier = Modifier.fillMaxSize().weight(1f),
                            items = trackList,
                            ad = ad,
                            emptyState = error,
                            requestValidateAccount = {
                                viewModel.validateAccount()
                            },
                            onClick = { model ->
                                viewModel.showFunctionMenu(model)
                            }
                        )
                        BusBannerAd {
                            // The banner reports the offset that later snackbars use, so they sit
                            // clear of the ad.
                            snackbarBottomMargin = it
                        }
                    }

                    DisplayTrackerDialogs(
                        event = dialogState,
                        onBusy = {
                            analytics.logAddTracking(it)
                        },
                        onSortChanged = {
                            analytics.logSortTracking(it)
                        },
                        onAccountState = { validationState ->
                            handleValidationResult(this@TrackerActivity, validationState,
                                viewModel,  { viewModel.dismissEdit() }) {
                                // The list reloads after every validation result; a false result
                                // also shows an alert snackbar, but only if the activity is
                                // resumed by the time the coroutine runs.
                                viewModel.reload()

                                if (!it) {
                                    lifecycleScope.launchTask {
                                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                        showSnackbar(getString(R.string.account_validation_failed), true)
                                    }
                                    }
                                }
                            }
                        },
                        onAction = ::onTrackerFunctionClicked,
                        onMigration = {
                            migrationObserver.requestLoginAndMigrate(resourceToPixelSize(
                                R.dimen.migration_dialog_offset, this@TrackerActivity),
                                MigrationI13NPayload(
                                    analytics.screen,
                                    analytics.category,
                                    "bus_tracking_remote_tutorial",
                                    "bus_tracking_remote_data_error",
                                    "bus_tracking_remote_error",
                                    )
                            )
                        }
                    )
                })
            }
        }

        // The view model factory lambda runs only when the view model is first created, so each
        // recreated activity sets its own lifecycle-bound factory here.
        viewModel.adLoader = BusAdViewFactory(this, lifecycle)
        // The ad width is the screen width in dp minus DEFAULT_SPACING: a 360 dp screen asks for a
        // 352 by 100 ad.
        viewModel.loadAd(AdConfig.AdScenario.TrackerList, width = getScreenWidthDp()- DEFAULT_SPACING, height = 100)

        // Loads the trackers on every onCreate, including after recreation with a surviving view
        // model.
        viewModel.reload()

    }

    companion object {
        /**
         * Subtracted from the screen width when sizing the list ad.
         */
        private const val DEFAULT_SPACING = 8

        /**
         * Builds an explicit intent for opening this screen; it carries no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, TrackerActivity::class.java)
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops whenever the screen leaves the foreground and restarts in onResume.
        viewModel.cancelPolling()
    }

    override fun onResume() {
        super.onResume()
        analytics.logScreenView()
        // Each return to the foreground logs a screen view and resumes polling.
        viewModel.activatePolling()
    }
}

/**
 * The empty view of a failed load: auth failures get the sign-in button, other errors only the
 * icon and texts, as showErrorState draws them.
 */
private fun emptyStateFromError(error: Throwable): BusEmptyView.State =
    if (isAuthFailure(error)) {
        // Auth failures use the ItemLabelIds texts and set requiresLogin, so the empty view offers
        // sign-in.
        BusEmptyView.State(ItemLabelIds.subtitleResId, ItemLabelIds.hintResId, ItemLabelIds.countResId, ItemLabelIds.titleResId, requiresLogin = true)
    } else {
        // All other errors use the SecondaryLabelIds texts and keep the default for requiresLogin.
        BusEmptyView.State(SecondaryLabelIds.headerResId, SecondaryLabelIds.emptyResId, SecondaryLabelIds.footerResId)
    }
