/*
 * Shows nearby stops in a Compose screen, with a source and a destination place picker above a
 * result list wrapped in a banner column. The view model is created lazily from environment flags,
 * the update-frequency code, a label and a formatter that turns an estimation into status text. It
 * is registered as a lifecycle observer, and each onResume feeds it a fresh location. Tapping a
 * stop builds its action list into a remembered StopState that drives NearbyDialog. The banner
 * layout writes `requestCode`, which the precise-location prompt and the snackbar read later.
 */
package com.quatador.mobile.client.android.abu.bus.nearby

import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.ui2.BusBannerColumn
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import com.quatador.mobile.client.android.abu.bus.stopmap.StopMapActivity
import ads.AdConfig
import app.bus.dialog.ActionItemBuilder as ActionItem
import app.bus.dialog.ActionSheetFragment
import app.bus.dialog.RouteAction
import app.estimation2.buildStatusText
import app.transit.menu.ActionItemBuilder
import helper.PermissionHelper
import app.bus.input.Action
import app.bus.input.StopEvent
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch
import app.location.LocationHelper
import app.location.LocationPermissionException
import app.location.LocationResult2
import app.model.Stop
import app.map.Page
import page.PageState
import app.nearby.ui.NearbyDstPlaceView
import app.nearby.ui.NearbySrcPlaceView
import app.resources2.ResourceIds2
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.bus.style.BusTopAppBar
import bus.theme.BusTheme
import app.util3.keepScreenOn
import util.openAppSettings
import app.util3.requestPermissionsWithDefaults
import app.util3.showSnackbar
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel

/**
 * Nearby stops activity.
 */
class NearbyActivity : BaseActivity() {
    /**
     * Space id attached to every analytics event this activity sends, including the screen view in
     * onResume.
     */
    private val screen = SpaceId.NearbyStops
    /**
     * The two page states differ only in `isStarting`: true backs the source place view, false
     * backs the destination view.
     */
    private val headerState = PageState(Page.NearbyPage(isStarting = true))
    private val footerState = PageState(Page.NearbyPage(isStarting = false))

    /**
     * The delegate builds the view model on first access, which is registerLifecycleObserver in
     * onCreate. The trailing lambda formats an estimation with `buildStatusText`, passing
     * `isCollapsed` through, and converts the result to a String.
     */
    private val viewModel: NearbyViewModel by viewModels {
        NearbyViewModel.Factory(
            AppEnvironment.isTaiwan(),
            AppEnvironment.isChinese(),
            SettingsHelper(this).updateFrequency2.code,
            getString(ResourceIds2.nearbyLabel)
        ) { estimation, isCollapsed ->
            estimation.buildStatusText(this, isCollapsed).toString()
        }
    }
    /**
     * One listener instance is kept and handed to every NearbyDialog composition.
     */
    private val actionListener = ActionItemListener()

    // Reported by the banner layout and handed on to the permission prompt and the snackbar.
    private var requestCode = 0

    /**
     * Must run before setContent so the view model already exists, and gets lifecycle callbacks,
     * when composition starts observing its LiveData.
     */
    private fun registerLifecycleObserver() {
        lifecycle.addObserver(viewModel)
    }

    @SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepScreenOn()
        registerLifecycleObserver()
        setContent {
            BusTheme {
                val context = LocalContext.current
                // Each observeAsState value is null until its LiveData emits, so callers get
                // nullable values.
                val selectedPlace by viewModel.permissionPending.observeAsState()
                val loadingFlag by viewModel.resolvedPlace.observeAsState()
                val searchFlag by viewModel.placeSelection.observeAsState()
                val pendingState by viewModel.permissionPending.observeAsState()

                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = stringResource(ResourceIds2.nearbyTitle),
                            actions = {
                                val isSupported = !AppEnvironment.isTaiwan() &&
                                        LocationHelper.isPlayServicesAvailable(context)

                                if (isSupported) {
                                    val onMapClick = {
                                        yi13nSend("nearby_stops_map") { setSpaceId(screen) }
                                        startActivity(Intent(this@NearbyActivity, StopMapActivity::class.java))
                                    }

                                    IconButton(onClick = onMapClick) {
                                        Icon(imageVector = Icons.Filled.Place, contentDescription = null)
                                    }
                                }
                            }
                        )
                    }
                ) { innerPadding ->
                    val value = viewModel.states.observeAsState().value
                    // Starts as IdleState and is changed by a stop tap or by NearbyDialog's last
                    // callback. `remember` keeps it across recompositions but not across activity
                    // recreation.
                    var mostRecentState by remember { mutableStateOf<StopState>(StopState.IdleState) }

                    NearbyDialog(
                        mostRecentState,
                        actionListener,
                        {
                            // API 31 added the precise-versus-approximate location choice, so on
                            // older versions this callback does nothing.
                            if (Build.VERSION.SDK_INT >= 31) {
                                PermissionHelper.showPreciseLocationDialog(this@NearbyActivity, requestCode, null)
                            }
                        },
                        {
                            val message = getString(ResourceIds2.nearbyMessage)
                            // Uses the value last reported by the banner layout as the bottom
                            // offset. Before the first layout pass that value is still 0.
                            showSnackbar(message, true, bottomOffset = requestCode, action = null)
                        },
                        { openAppSettings(this@NearbyActivity) },
                        { mostRecentState = it }
                    )

                    // The inner padding keeps the pickers clear of the top app bar.
                    Column(modifier = Modifier.padding(innerPadding)) {
                        Column(
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.surface)
                                .wrapContentHeight()
                        ) {
                            Spacer(modifier = Modifier.height(16.dp))
                            // While `pendingState` is still null it is treated as false. The place
                            // picked here goes to `setSelectedPlace`, while the destination view
                            // below uses `selectPlace`.
                            NearbySrcPlaceView(loadingFlag, headerState, pendingState ?: false) {
                                viewModel.setSelectedPlace(it)
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            NearbyDstPlaceView(searchFlag, footerState) {
                                viewModel.selectPlace(it)
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                        // `onPositioned` runs on each layout pass and overwrites `requestCode`
                        // with the reported value.
                        BusBannerColumn(
                            config = AdConfig(),
                            onPositioned = { requestCode = it }
                        ) {
                            // A tapped location opens PassbyActivity, and a tapped stop moves the
                            // dialog state to StopActions with the stop's action list.
                            NearbyResult(
                                selectedPlace,
                                value,
                                screen,
                                { location ->
                                    yi13nSend("nearby_stops_select") { setSpaceId(screen) }
                                    // Longitude is passed before latitude.
                                    PassbyActivity.launch(
                                        location.name,
                                        location.lon,
                                        location.lat,
                                        this@NearbyActivity
                                    )
                                },
                                { stop ->
                                    mostRecentState = StopState.StopActions(stop, stopActions(stop))
                                }
                            )
                        }
                    }
                }
            }
        }
        // Runs after the content is set, so the screen is built before the permission request is
        // made.
        requestPermissionsWithDefaults()
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.NearbyStops) { setSpaceId(screen) }
        // The coroutine is tied to the activity lifecycle, and a new location lookup starts on
        // every resume.
        lifecycleScope.launch {
            val result = LocationHelper.getLocation(true, "nearby", applicationContext)
            // Called before the result is examined, so any pending permission request is dismissed
            // whatever the outcome.
            viewModel.dismissPermissionRequest()
            when (result) {
                is LocationResult2.ValidLocation -> {
                    viewModel.onLocation(result.getLocation2())
                }

                is LocationResult2.ServicesDisabled -> {
                    // Disabled location services are reported to the view model as a permission
                    // error.
                    viewModel.onLocationError(LocationPermissionException())
                }
                is LocationResult2.PermissionDenied,
                is LocationResult2.NoLocation -> {}
                // A null result, a denied permission or a missing location leaves the view model's
                // current state unchanged.
                null -> {}
            }
        }
    }

    /**
     * An inner class so it can read `screen`. It only logs the chosen action and performs none of
     * it.
     */
    private inner class ActionItemListener : ActionSheetFragment.ActionClickListener {
        override fun onActionClick(actionItem: String) {
            // `TextUtils.isEmpty` is true for both null and empty strings, so neither is logged.
            if (TextUtils.isEmpty(actionItem)) return
            yi13nSend("nearby_stops_action") {
                setSpaceId(screen)
                extras {
                    put(ParamKey.SLK, actionItem)
                }
            }
        }
    }

    /**
     * Drives NearbyDialog. IdleState shows nothing, StopActions carries a stop and its actions,
     * and StopPendingAction holds one event.
     */
    sealed class StopState {
        object IdleState : StopState()
        data class StopActions(val stop: Stop, val actions: ImmutableList<Action<RouteAction>>) : StopState()
        data class StopPendingAction(val pendingAction: StopEvent) : StopState()
    }

    /**
     * Provides the list of action items based on the stop.
     *
     * @param stop the stop.
     *
     * @return the list of action items.
     */
    private fun stopActions(stop: Stop): ImmutableList<Action<RouteAction>> {
        // The builder decides which items apply.
        val actionItems = ActionItemBuilder(this, stop).buildItems()

        // Maps by the item's visual kind: icon font, drawable resource, or URL with a fallback
        // icon. The title and `stopAction` are carried over unchanged, and the builder's order is
        // kept.
        val actions = actionItems.map { item ->
            when (val aI = item.item) {
                is ActionItem.Item.IconFont -> Action.IconAction(
                    aI.title, item.stopAction, aI.icon
                )
                is ActionItem.Item.Drawable -> Action.DrawableAction(
                    aI.title, item.stopAction, aI.drawableRes
                )
                is ActionItem.Item.Url -> Action.UrlAction(
                    aI.title, item.stopAction, aI.iconUrl, aI.defaultIcon
                )
            }
        }

        // StopActions declares an ImmutableList, so the mapped list is converted before it is
        // returned.
        return actions.toImmutableList()
    }
}
