/*
 * Shows the routes that pass a given stop and lets the user add those stops to groups or act on a
 * single stop. The launching screen passes the stop name and coordinates as intent extras, which
 * are read lazily and sent to the view model in onCreate. The view model supplies the stop list, a
 * loading flag and the current dialog, and the Compose tree renders them. User actions call back
 * into this activity, which reports them to the tracker and asks the view model to show a dialog,
 * while PassByDialog renders whichever dialog state is current.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import app.base.BaseActivity
import app.bus.dialog.ActionItemBuilder as ActionItem
import app.bus.dialog.ActionSheetFragment
import app.bus.input.Action as SheetAction
import app.bus.style.TitledTopAppBar
import bus.theme.BusTheme
import app.util3.DismissListener
import app.util3.MarginBottom
import app.util3.ToastType as MessageType
import app.util3.keepScreenOn
import app.util3.showOffsetToast
import app.util3.showToastWithType as showInfoBar
import app.util3.showToast
import app.model.Stop
import app.resources.DrawableIds
import app.resources.StringIds
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.transit.menu.ActionItemBuilder
import app.transit.menu.StopActions
import app.ui2.BusBannerColumn
import kotlinx.collections.immutable.toImmutableList
import passby.PassByComposables
import passby.PassByListener
import passby.PassByTracker
import passby.dialog.PassByDialog

/**
 * 过站路线列表
 */
class PassbyActivity : BaseActivity() {
    /**
     * The extra keys written here must match the ones read back by readStopName, readLongitude and
     * readLatitude.
     */
    companion object {
        private fun buildExtras(stopName: String, longitude: Double, latitude: Double): Bundle {
            return Bundle().apply {
                putString("name", stopName)
                putDouble("lon", longitude)
                putDouble("lat", latitude)
            }
        }

        /**
         * Starts the screen from the given activity with the stop's name and coordinates attached
         * as extras.
         */
        fun launch(stopName: String, longitude: Double, latitude: Double, activity: Activity) {
            val intent = Intent(activity, PassbyActivity::class.java)
            intent.putExtras(buildExtras(stopName, longitude, latitude))
            activity.startActivity(intent)
        }
    }

    /**
     * Lazy, so the extras are read on first use in onCreate, when the intent is available, and not
     * at construction.
     */
    private val stopName: String by lazy { readStopName() }
    private val longitude: Double by lazy { readLongitude() }
    private val latitude: Double by lazy { readLatitude() }
    /**
     * Holds the value reported by BusBannerColumn's onPositioned and is used as the offset or
     * bottom margin of toasts and info bars; it stays 0 until the first report.
     */
    private var selectedCount: Int = 0

    /**
     * Closing the added-stops toast clears the dialog state held by the view model.
     */
    private val dismissListener = object : DismissListener {
        override fun onDismiss() {
            viewModel.dismissDialog()
        }
    }

    private val presenter: PassByListener by lazy { createPresenter() }
    /**
     * Reuses the tracker's action handler as the click listener for the single-stop action sheet.
     */
    private val mapOptions: ActionSheetFragment.ActionClickListener by lazy { createMapOptions() }
    private val viewModel: PassByViewModel by viewModels { createViewModelFactory() }

    /**
     * A missing intent or a missing extra gives 0.0, and readStopName gives an empty string in the
     * same case.
     */
    private fun readLatitude() = intent?.getDoubleExtra("lat", 0.0) ?: 0.0

    private fun readLongitude() = intent?.getDoubleExtra("lon", 0.0) ?: 0.0

    private fun readStopName() = intent?.getStringExtra("name") ?: ""

    private fun createPresenter(): PassByListener {
        return PassByTracker()
    }

    private fun createMapOptions(): ActionSheetFragment.ActionClickListener {
        return presenter.actionHandler
    }

    /**
     * The view model is built with the app's language flag and the refresh interval from settings,
     * converted to seconds.
     */
    private fun createViewModelFactory(): PassByViewModel.Factory {
        val isChineseApp = AppEnvironment.isChinese()
        val settings = SettingsHelper(this)
        val counter = settings.updateFrequency.seconds
        return PassByViewModel.Factory(isChineseApp, counter)
    }

    private fun logBusesAdd(videoAd: Boolean) {
        presenter.trackAddStops(videoAd)
    }

    private fun showAddedToast() {
        val message = getString(StringIds.passbyStopsAdded)
        showOffsetToast(message, true, offsetPx = selectedCount, action = null, dismissListener = dismissListener)
    }

    private fun showInfoToast() {
        val message = getString(StringIds.passbyInfo)
        showInfoBar(message, MessageType.Info, DrawableIds.icInfo, MarginBottom(null, selectedCount))
    }

    /**
     * With a null or empty list it only shows a toast; otherwise it opens the add-all dialog for
     * every stop currently listed.
     */
    private fun saveBusGroup() {
        val stops = viewModel.uiState.value?.stops
        if (stops.isNullOrEmpty()) {
            showToast(getString(StringIds.passbyNoStops))
        } else {
            // Each row's estimation.stop is collected, so the dialog receives one stop per listed
            // row, in list order.
            val stopIds = stops.map { it.estimation.stop }.toImmutableList()
            viewModel.showDialog(PassByDialogHolder.DialogState.AddAllStop(stopName, stopIds))
        }
    }

    /**
     * Records the click before asking the view model to sort its stops by time.
     */
    private fun resetStops() {
        presenter.trackSortClick()
        viewModel.sortStopsByTime()
    }

    /**
     * Builds the default schedule action items for the stop and turns each kind (drawable, icon
     * font or URL icon) into the matching sheet action, keeping its title and stop action.
     */
    private fun addStopToGroup(stop: Stop) {
        val context = this@PassbyActivity
        val actionItems = ActionItemBuilder(context, stop).scheduleItemsDefault().map { item ->
            when(val actionItem = item.item) {
                is ActionItem.Item.Drawable -> SheetAction.DrawableAction(actionItem.title, item.stopAction, actionItem.drawableRes)
                is ActionItem.Item.IconFont -> SheetAction.IconAction(actionItem.title, item.stopAction, actionItem.icon)
                is ActionItem.Item.Url -> SheetAction.UrlAction(actionItem.title, item.stopAction, actionItem.iconUrl, actionItem.defaultIcon)
            }
        }
        viewModel.showDialog(PassByDialogHolder.DialogState.ActionDialog(actionItems.toImmutableList(), stop, mapOptions))
    }

    /**
     * Passed to PassByDialog so that a dialog can create the new group and get back the success or
     * failure result.
     */
    private suspend fun addStopsToNewGroup(stops: List<Stop>, groupName: String): Result<Unit> {
        return viewModel.addStopsToNewGroup(stops, groupName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepScreenOn()
        // Loading starts before the observer is attached and before the content is set, so data is
        // already requested when the first frame composes.
        viewModel.getPassByStops(latitude, longitude, stopName)
        // Registers the view model as a lifecycle observer of this activity.
        lifecycle.addObserver(viewModel)
        setContent {
            BusTheme {
                // The reset button's enabled state comes from the loading LiveData, and
                // requireNotNull throws if that LiveData holds no value when the top bar composes.
                Scaffold(topBar = {
                    TitledTopAppBar(stopName, menu = {
                        IconButton(onClick = { saveBusGroup() }, content = PassByComposables.addAllContent)
                        val isEnabled = requireNotNull(viewModel.loading.observeAsState().value)
                        IconButton(onClick = { resetStops() }, enabled = isEnabled, content = PassByComposables.resetContent)
                    })
                }, bottomBar = PassByComposables.bottomBarContent) { innerPadding ->
                    val dialog by viewModel.dialogFlow.collectAsState()
                    // The dialog shown is whatever dialogFlow currently holds, and requestDialog
                    // lets one dialog replace itself with another state.
                    PassByDialog(
                        dialog = dialog,
                        logAddStops = ::logBusesAdd,
                        showAlarmPermissionToast = { StopActions.showAddFavoriteAction(this@PassbyActivity, selectedCount, null) },
                        showStopAddedToast = ::showAddedToast,
                        requestNotificationPermission = { StopActions.requestNotificationPermission(this@PassbyActivity) },
                        addStopsToNewGroup = ::addStopsToNewGroup,
                        requestDialog = { viewModel.showDialog(it) }
                    )
                    // Its position callback updates selectedCount, and the list observes uiState
                    // so that rows recompose when the stops change.
                    BusBannerColumn(
                        modifier = Modifier.padding(innerPadding),
                        onPositioned = { selectedCount = it },
                        content = {
                            val uiData = viewModel.uiState.observeAsState()
                            PassbyList(uiData, modifier = Modifier.fillMaxWidth(), infoClick = ::showInfoToast, showActionDialog = ::addStopToGroup)
                        })
                }
            }
        }
    }

    /**
     * The screen view is tracked on every resume, so returning from another screen counts again.
     */
    override fun onResume() {
        super.onResume()
        presenter.trackScreenView()
    }
}
