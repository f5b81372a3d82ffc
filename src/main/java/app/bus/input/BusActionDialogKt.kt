/*
 * Shows a list-style action dialog of icon-and-title rows and, for a stop, turns the chosen row
 * into either an activity launch or a StopEvent returned to the caller. showStopActionDialog wraps
 * showBusActionDialog, which hands its onDismiss lambda and a LazyColumn of rows to LorsaLia. Each
 * row is drawn by drawActionItemRow, and tapping it calls the onDismissRequest that LorsaLia
 * supplies, passing that action. The stop wrapper first notifies the optional listener, then
 * branches on the RouteAction payload, and finishes by calling onDismiss with the event it built
 * or null.
 */
package app.bus.input

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import app.bus.api.BusUrls
import app.bus.dialog.ActionSheetFragment
import app.bus.dialog.RouteAction
import app.model.Stop
import app.location.LocationHelper
import app.transit.menu.StopActions
import app.util3.ActivityStarter
import app.util3.showConfirmDialog
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.transit.bus.bike.BikeActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity
import com.quatador.mobile.client.android.transit.bus.metro.MetroActivity
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import com.quatador.mobile.client.android.abu.bus.railway.HighSpeedRailActivity
import com.quatador.mobile.client.android.abu.bus.railway.StationTimetableActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import kotlinx.collections.immutable.ImmutableList

/**
 * Generic over the payload type T, so one sheet serves any kind of action; the caller's onDismiss
 * is only forwarded to LorsaLia and is not called directly here.
 */
@Composable
fun <T> showBusActionDialog(
    title: String,
    showClose: Boolean,
    actions: ImmutableList<Action<T>>,
    onDismiss: (Action<T>?) -> Unit
) {
    LorsaLia<Action<T>>(title, "", "", null, showClose, true, { onDismiss(it) }) { onDismissRequest, _, _, _ ->
        LazyColumn(contentPadding = PaddingValues(bottom = 8.dp)) {
            // Rows are keyed by their index, so duplicate actions never clash on keys, but rows
            // are matched by position rather than by action when the list changes.
            itemsIndexed(actions, key = { index, _ -> index.toString() }) { _, action ->
                drawActionItemRow(action) { onDismissRequest(action) }
            }
        }
    }
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun <T> drawActionItemRow(
    action: Action<T>,
    onAction: (Action<T>) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clickable { onAction(action) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every icon branch uses this one modifier, so drawable, icon-font and remote icons all
        // fill the same padded 24dp box and the titles line up.
        val iconModifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp).size(24.dp)

        when (action) {
            is Action.DrawableAction -> {
                // Color.Unspecified leaves the drawable's own colours untinted, unlike the
                // icon-font branch, which applies action_icon_tint.
                Icon(painterResource(action.drawableRes), null, iconModifier, Color.Unspecified)
            }
            is Action.IconAction -> {
                IconFontIcon(iconModifier, action.icon, colorResource(R.color.action_icon_tint), null)
            }
            is Action.UrlAction -> {
                // The same placeholder painter serves both while loading and on failure; with no
                // placeHolder, both parameters get null.
                val placeholderImage = action.placeHolder?.let { placeholder(it) }
                GlideImage(
                    action.url,
                    null,
                    iconModifier,
                    contentScale = ContentScale.Crop,
                    loading = placeholderImage,
                    failure = placeholderImage
                )
            }
        }

        // weight(1f) gives the title all the row width left after the icon.
        val rowWeight = Modifier.weight(1f).padding(vertical = 14.dp)
        val fontSize = 16.sp
        val textColor = colorResource(R.color.action_text)
        // Copies the ambient text style and only sets includeFontPadding to true.
        val textStyle = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(true))
        Text(action.title, rowWeight, textColor, fontSize, style = textStyle)
    }
}

/**
 * Dismissing the sheet maps the chosen RouteAction to a side effect; listener defaults to null,
 * and onDismiss gets the resulting StopEvent or null.
 */
@Composable
fun showStopActionDialog(
    stop: Stop,
    actions: ImmutableList<Action<RouteAction>>,
    listener: ActionSheetFragment.ActionClickListener? = null,
    onDismiss: (StopEvent?) -> Unit
) {
    val context = LocalContext.current
    val stopName = stop.stopName

    showBusActionDialog(stopName, true, actions) { action ->
        var stopEvent: StopEvent? = null

        val actionId = action?.payload?.actionId
        // The listener is told only for a non-null, non-empty action id, and this happens before
        // the payload branch, so it also fires for actions that launch activities.
        if (!(actionId == null || actionId.length == 0) && listener != null) {
            listener.onActionClick(actionId)
        }

        // payload is null when no action came back or the action carries none, and that case falls
        // to the empty null branch.
        when (val payload = action?.payload) {
            is RouteAction.BikeAction -> {
                BikeActivity.start(context, stop.lat, stop.lon)
            }
            is RouteAction.CancelAction -> {
            }
            is RouteAction.GetOffReminderAction, is RouteAction.ArrivalReminderAction -> {
                // Reminders need both exact-alarm scheduling and enabled notifications; only then
                // is an alarm event built.
                val canScheduleExact = StopActions.canScheduleExact(context)
                val isGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()
                if (canScheduleExact && isGranted) {
                    if (payload is RouteAction.ArrivalReminderAction) {
                        stopEvent = StopEvent.GetOnAlarm(stop)
                    } else if (payload is RouteAction.GetOffReminderAction) {
                        stopEvent = StopEvent.GetOffAlarm(stop)
                    }
                } else {
                    // Missing notifications take priority: with both checks false, or with
                    // notifications off alone, the result is NotificationPermissionRequest; only
                    // when exact alarms alone are unavailable is it AlarmPermissionRequest.
                    stopEvent = if (!isGranted) StopEvent.NotificationPermissionRequest(stop) else StopEvent.AlarmPermissionRequest(stop)
                }
            }
            is RouteAction.BusRouteAction -> {
                RouteActivityV2.startForStop(context, stop)
            }
            is RouteAction.HighSpeedRailAction -> {
                HighSpeedRailActivity.start(context, stop.lat, stop.lon)
            }
            is RouteAction.MrtAction -> {
                // This call takes longitude before latitude, the reverse of the Bike,
                // HighSpeedRail and StationTimetable launches.
                MetroActivity.launchWithLocation(context, stop.lon, stop.lat, payload.metro)
            }
            is RouteAction.PassByBusesAction -> {
                val lon = stop.lon
                val lat = stop.lat
                // Outside the area checked by isInTaiwan, a confirm dialog is shown instead of
                // opening the pass-by screen, and only when the context is an Activity.
                if (!LocationHelper.isInTaiwan(lon, lat)) {
                    val activity = context as? Activity
                    if (activity != null) {
                        activity.showConfirmDialog()
                    }
                } else {
                    PassbyActivity.launch(stop.stopName, lon, lat, context as Activity)
                }
            }
            is RouteAction.TrainAction -> {
                StationTimetableActivity.start(context, stop.lat, stop.lon)
            }
            is RouteAction.BusInfoAction -> {
                BrowserActivity.openCustomTitle(context as Activity, url = BusUrls.getStationInfoUrl(stop.routeKey))
            }
            is RouteAction.ArrivalTimerAction -> {
                ActivityStarter.start(context, StopTimeCheckActivity.createIntent(context, stop))
            }
            is RouteAction.AddStopsAction -> {
                // Adding and deleting stops are not done here; they are returned as events for the
                // caller to apply.
                stopEvent = StopEvent.StopAdd(stop)
            }
            is RouteAction.StopDelete -> {
                stopEvent = StopEvent.StopDelete(payload.groupId, stop)
            }
            is RouteAction.RoutePlanningAction -> {
                DirectionsActivity.start(context as Activity, stop)
            }
            is RouteAction.MapAction -> {
                RouteMapActivity.launchForStop(context, stop)
            }
            null -> {
            }
        }
        // Reached once for every branch; after an activity launch or a cancel, stopEvent is still
        // null.
        onDismiss(stopEvent)
    }
}
