package com.quatador.mobile.client.android.abu.bus.passby

import actionsheet.ActionItem
import actionsheet.PendingAction
import actionsheet.StopActionSheet
import adconfig.AdConfig
import ads.AdBannerLayout
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.bus.style.BusTopAppBar
import base.BaseComposeActivity
import app.util3.DismissListener
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.SnackbarAnchor
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.SnackbarType
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.openNotificationSettings
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.setActionAllFragmentResultListener
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.setStatusBarColor
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.showAllowingStateLoss
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.showError
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.showIconSnackbar
import app.notificationcenter.showMessage
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.showSnackbar
import app.util3.toArrayList
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import composables.PassbyComposables
import data.BikeStationRepositoryImpl
import data.FeatureFlags
import helper.StopHelper
import model.StopId
import reminder.ReminderPermissions
import reminder.StopActionProvider
import repository.StopRepository
import resources.R
import source.PageSource
import stopaction.ActionResult
import stopaction.PendingActionHandler
import stopaction.StopAction
import stopaction.StopActionMenu
import stopaction.StopActionType
import bus.theme.BusTheme
import tracking.ExtraKey
import tracking.PageName
import app.analytics2.ParamKey
import tracking.ScreenId

class PassbyComposeActivity : BaseComposeActivity() {

    // Bottom offset reported by the banner layout, applied to snackbars
    private var bottomOffset = 0

    /**
     * A missing extra falls back to an empty title. lazy defers the read until onCreate, after the
     * intent is attached.
     */
    private val name: String by lazy {
        intent?.getStringExtra("name") ?: ""
    }
    /**
     * A missing longitude falls back to 0.0, and the load still runs with it.
     */
    private val lon: Double by lazy {
        intent?.getDoubleExtra("lon", 0.0) ?: 0.0
    }
    /**
     * A missing latitude falls back to 0.0, the same as longitude.
     */
    private val lat: Double by lazy {
        intent?.getDoubleExtra("lat", 0.0) ?: 0.0
    }

    private val screenView: ScreenId = ScreenId.PassBy
    private val pageSource: PageName = PageName.PassbyBuses

    private val viewModel: PassByViewModel by viewModels {
        PassByViewModel.Factory(FeatureFlags.instance(), BikeStationRepositoryImpl(this).database().favoriteDao())
    }

    private val stopHelper: StopHelper = StopHelper(this)
    private val stopRepository: StopRepository by lazy { StopRepository.create() }

    /**
     * Once the "stops added" snackbar is dismissed, the stop helper is shown.
     */
    private val dismissListener: DismissListener = object : DismissListener {
        override fun onDismiss() {
            stopHelper.show(this@PassbyComposeActivity, PageSource.PassBy, stopRepository)
        }
    }

    /**
     * Forwards sheet item clicks to tracking only; the actions themselves run through the
     * pending-action flow.
     */
    private val actionListener = object : StopActionMenu.Listener {
        override fun onActionItemClick(actionItem: String) {
            trackActionItem(actionItem)
        }
    }

    companion object {

        /**
         * These keys must stay identical to the ones read by the lazy name, lon and lat
         * properties.
         */
        private fun createArgs(name: String, lon: Double, lat: Double): Bundle {
            val args = Bundle()
            args.putString("name", name)
            args.putDouble("lon", lon)
            args.putDouble("lat", lat)
            return args
        }

        fun start(
            name: String,
            lon: Double,
            lat: Double,
            activity: Activity
        ) {
            val intent = Intent(activity, PassbyComposeActivity::class.java)
            intent.putExtras(createArgs(name, lon, lat))
            activity.startActivity(intent)
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor()
        // Loading starts with the intent values before the view model is added as a lifecycle
        // observer.
        viewModel.load(lon, lat, name)
        lifecycle.addObserver(viewModel)

        setContent {
            BusTheme {
                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = name,
                            actions = {
                                IconButton(
                                    onClick = {
                                        val stopArrivals = viewModel.uiData.value?.stopArrivals
                                        if (!stopArrivals.isNullOrEmpty()) {
                                            // The request key must match the one registered in
                                            // setupDialogListeners, or the dialog's result never
                                            // reaches this activity.
                                            val dialog = AddAllStopsDialog.newInstance(
                                                stopArrivals.map { it.stop.id }.toArrayList(),
                                                name,
                                                "dialog_action_add_all_stops"
                                            )
                                            dialog.showAllowingStateLoss(supportFragmentManager, "fragment_dialog_addall")
                                        } else {
                                            showMessage(R.string.passby_no_buses_to_add)
                                        }
                                    },
                                    content = PassbyComposables.addAllIcon
                                )
                                val sortEnabled = requireNotNull(viewModel.sortEnabled.observeAsState().value)
                                IconButton(
                                    onClick = {
                                        trackYi13n("passby_buses_sort", null, null)
                                        viewModel.toggleSort()
                                    },
                                    enabled = sortEnabled,
                                    content = PassbyComposables.sortIcon
                                )
                            }
                        )
                    },
                    bottomBar = PassbyComposables.bottomBar
                ) { _ ->
                    var dialogState by remember { mutableStateOf<DialogState>(DialogState.Hidden) }
                    // Only one sheet shows at a time. The flow is Hidden, then ActionDialog, then
                    // optionally PendingActionDialog, then back to Hidden.
                    when (val state = dialogState) {
                        is DialogState.Hidden -> {}
                        is DialogState.ActionDialog -> {
                            // A null pending action means the sheet closed with nothing to do, so
                            // the dialog is hidden.
                            StopActionSheet(state.stop, state.stopAction, actionListener) { pendingAction ->
                                dialogState = if (pendingAction != null) {
                                    DialogState.PendingActionDialog(pendingAction, state.stop)
                                } else {
                                    DialogState.Hidden
                                }
                            }
                        }
                        is DialogState.PendingActionDialog -> {
                            PendingActionHandler(state.pendingAction, state.stop) { result ->
                                when (result) {
                                    is ActionResult.Cancelled, is ActionResult.Completed -> {}
                                    is ActionResult.ExactAlarmPermissionRequired -> {
                                        // The exact-alarm request only exists from API 31 (S). On
                                        // older devices nothing is requested, but the dialog still
                                        // closes.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            ReminderPermissions.requestExactAlarmPermission(
                                                this@PassbyComposeActivity,
                                                bottomOffset,
                                                null
                                            )
                                        }
                                    }
                                    is ActionResult.Added -> {
                                        // The snackbar appears only when the action reports that
                                        // something was actually added.
                                        if (result.added) {
                                            showSnackbar()
                                        }
                                    }
                                    is ActionResult.NotificationPermissionRequired -> {
                                        openNotificationSettings()
                                    }
                                }
                                // Every result, including Cancelled, resets to Hidden, so the
                                // handler never stays on screen after it reports.
                                dialogState = DialogState.Hidden
                            }
                        }
                    }
                    // bottomOffset is a plain field, not Compose state. Banner height changes
                    // trigger no recomposition; snackbars read the latest value when they are
                    // shown.
                    AdBannerLayout(
                        adConfig = AdConfig(),
                        onBannerHeightChanged = { bottomOffset = it }
                    ) {
                        PassbyStopList(
                            viewModel.uiData.observeAsState(),
                            Modifier.fillMaxWidth(),
                            {
                                showIconSnackbar(
                                    getString(R.string.passby_info_message),
                                    SnackbarType.Info,
                                    R.drawable.ic_info,
                                    SnackbarAnchor(null, bottomOffset)
                                )
                            }
                        ) { stop ->
                            val actions = StopActionProvider(this@PassbyComposeActivity, stop).actions().map { entry ->
                                when (val display = entry.display) {
                                    is StopAction.Display.Icon ->
                                        ActionItem.Icon(display.title, entry.action, display.icon)
                                    is StopAction.Display.Toggle ->
                                        ActionItem.Toggle(display.title, entry.action, display.checked)
                                    is StopAction.Display.Choice ->
                                        ActionItem.Choice(display.title, entry.action, display.options, display.selected)
                                }
                            }
                            // Opening the sheet replaces whatever dialog state was current.
                            dialogState = DialogState.ActionDialog(actions, stop)
                        }
                    }
                }
            }
        }
        // Listeners are tied to this activity's lifecycle, so results are delivered only while it
        // is at least started.
        setupDialogListeners()
        loadStops()
    }

    private fun setupDialogListeners() {
        supportFragmentManager.setActionAllFragmentResultListener(
            "dialog_action_add_all_stops",
            this,
            { bundle ->
                trackAddAllBus("yes")
                // isSuccess may return null; only an explicit true counts as success.
                if (AddAllStopsDialog.isSuccess(bundle) == true) {
                    showSnackbar()
                } else {
                    // With no error in the bundle, nothing is shown.
                    AddAllStopsDialog.getError(bundle)?.let { showError(it) }
                }
            },
            { bundle ->
                if (AddAllStopsDialog.isCancelled(bundle)) {
                    // "no" is tracked only for an explicit cancel. "yes" is sent for every action
                    // result, whether it succeeded or failed.
                    trackAddAllBus("no")
                }
            }
        )
    }

    private fun loadStops() {
        // Called once in onCreate, so the helper is prepared before any snackbar dismissal can
        // call show.
        stopHelper.prepare()
    }

    /**
     * Uses the banner offset so the snackbar sits above the ad. Its dismissal triggers
     * dismissListener.
     */
    private fun showSnackbar() {
        val message = getString(R.string.passby_stops_added)
        showSnackbar(
            message = message,
            showClose = true,
            bottomMargin = bottomOffset,
            anchorView = null,
            dismissListener = dismissListener
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from another screen logs a new screen view.
        yi13nSendScreenView(pageSource) {
            screen(screenView)
        }
    }

    /* YI13N */
    private fun trackYi13n(componentAction: String, value: String?, linkName: String?) {
        // An empty action name sends no event.
        if (TextUtils.isEmpty(componentAction)) {
            return
        }
        yi13nSend(componentAction) {
            screen(screenView)
            // Extras are attached only when both value and linkName are non-empty. The sort click
            // passes nulls, so it sends just the screen.
            if (!value.isNullOrEmpty() && !linkName.isNullOrEmpty()) {
                extras {
                    put(value, linkName)
                }
            }
        }
    }

    private fun trackAddAllBus(value: String) {
        yi13nSend("passby_buses_add") {
            screen(screenView)
            extras {
                putExtra(ExtraKey.ADD_ALL, value)
            }
        }
    }

    private fun trackActionItem(value: String) {
        // Empty item names are not tracked.
        if (TextUtils.isEmpty(value)) {
            return
        }
        yi13nSend("passby_buses_action") {
            screen(screenView)
            extras {
                putParam(ParamKey.SLK, value)
            }
        }
    }

    /**
     * Drives which sheet is shown. Each non-hidden state carries the stop it applies to.
     */
    private sealed class DialogState {

        data class ActionDialog(
            val stopAction: List<ActionItem<StopActionType>>,
            val stop: StopId
        ) : DialogState()

        object Hidden : DialogState()

        data class PendingActionDialog(
            val pendingAction: PendingAction,
            val stop: StopId
        ) : DialogState()
    }
}
