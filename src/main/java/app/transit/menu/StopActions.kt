/*
 * Presents a stop's action sheet and carries out the chosen action. Actions open screens, the
 * alarm or favorite dialogs, or reminder flows gated on notification and exact-alarm permission.
 * showStopActions must run first, because it registers fragment result listeners for the menu, the
 * add-stop search, both alarm dialogs and the permission dialog. showActionsFor then shows the
 * sheet with the stop in its extras. A positive result is dispatched by onStopActionResult, and
 * any other result is reported as a cancel. Each request key used when showing a dialog must equal
 * the one registered here.
 */
package app.transit.menu

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import app.bus.api.BusUrls
import app.bus.dialog.ActionItemBuilder
import app.bus.dialog.ActionSheetFragment
import app.bus.dialog.RouteAction
import app.bus.stop.StopSearchFragment
import app.location.LocationHelper
import app.model.Stop
import app.resources2.R
import app.util3.ToastAction
import app.util3.setFragmentResultListener
import app.util3.setFragmentResultListenerWithFallback
import app.util3.showConfirmDialog
import app.util3.showDialogFragment
import app.util3.showFragmentSafely
import app.util3.showSnackbar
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

/**
 * Handles the stop actions menu and the dialogs that follow from its actions.
 *
 * - [showStopActions] — attach the result listeners for the menu, alarms and the notification permission.
 * - [showActionsFor] — present the stop actions menu.
 */
object StopActions {
    
    /**
     * Attach the result listeners for the stop actions menu and its follow-up dialogs.
     *
     * @param activity Hosting activity.
     * @param onAddStop Invoked when a stop/favorite is added via the search dialog.
     * @param onAllowed Invoked for a reminder action when notifications are allowed but exact alarms are not.
     * @param onStopAction Invoked for the stop delete action with its `groupId`.
     * @param actionListener Notified with the id of the clicked action.
     */
    fun showStopActions(
        activity: AppCompatActivity,
        onAddStop: (() -> Unit)? = null,
        onAllowed: (() -> Unit)? = null,
        onStopAction: ((Int, Stop) -> Unit)? = null,
        actionListener: ActionSheetFragment.ActionClickListener? = null
    ) {
        // The add-stop listener is registered only when a callback is given; the alarm and
        // permission listeners are always registered because reminder actions can open those
        // dialogs.
        onAddStop?.let { registerAddStopListener(activity, it) }
        registerGetOffAlarmListener(activity)
        registerGetOnAlarmListener(activity)
        registerNotificationPermissionListener(activity)

        // Keyed by the same string showActionsFor passes as the sheet's action, so that sheet's
        // results arrive here.
        activity.supportFragmentManager.setFragmentResultListenerWithFallback(
            "bus_common_action_stop_actions",
            activity,
            onPositive = { result -> onStopActionResult(activity, onAllowed, onStopAction, actionListener, result) },
            onOther = { result -> onActionsDismissed(actionListener, result) }
        )
    }

    private fun onStopActionResult(
        activity: AppCompatActivity,
        onAllowed: (() -> Unit)?,
        onStopAction: ((Int, Stop) -> Unit)?,
        actionListener: ActionSheetFragment.ActionClickListener?,
        result: Bundle
    ) {
        // The stop comes from the extras built in showActionsFor; if it or the clicked action is
        // missing or of another type, the method returns before dispatching or notifying
        // actionListener.
        val stop = result.get("bus_common_bundle_stop") as? Stop ?: return
        val action = result.get("bundle_key_clicked_extra") as? RouteAction ?: return

        when (action) {
            is RouteAction.GetOffReminderAction, RouteAction.ArrivalReminderAction -> {
                // With both permissions granted, the matching alarm dialog opens. Missing
                // notification permission takes precedence, so with both denied the notification
                // dialog is shown. Only the case of notifications granted and exact alarms denied
                // reaches onAllowed.
                val exactAlarmAllowed = canScheduleExact(activity.applicationContext)
                val notificationsAllowed = NotificationManagerCompat.from(activity).areNotificationsEnabled()

                if (exactAlarmAllowed && notificationsAllowed) {
                    when (action) {
                        is RouteAction.GetOffReminderAction -> {
                            requestGetOffAlarm(activity, stop)
                        }
                        is RouteAction.ArrivalReminderAction -> {
                            requestGetOnAlarm(activity, stop)
                        }
                        else -> Unit
                    }
                } else if (!notificationsAllowed) {
                    requestNotificationPermission(activity)
                } else {
                    // Notifications are allowed but exact alarms are not
                    onAllowed?.invoke()
                }
            }

            // Matched by type as well as by equality above
            is RouteAction.ArrivalReminderAction -> {
                val exactAlarmAllowed = canScheduleExact(activity.applicationContext)
                val notificationsAllowed = NotificationManagerCompat.from(activity).areNotificationsEnabled()

                if (exactAlarmAllowed && notificationsAllowed) {
                    requestGetOnAlarm(activity, stop)
                } else if (!notificationsAllowed) {
                    requestNotificationPermission(activity)
                } else {
                    onAllowed?.invoke()
                }
            }

            is RouteAction.BusRouteAction -> RouteActivityV2.startForStop(activity, stop)
            is RouteAction.PassByBusesAction -> {
                // PassbyActivity and MetroActivity take lon before lat, while the train,
                // high-speed rail and bike screens below take lat before lon.
                val lon = stop.lon
                val lat = stop.lat
                // Coordinates rejected by LocationHelper.isInTaiwan show a confirm dialog instead
                // of opening PassbyActivity.
                if(!LocationHelper.isInTaiwan(lon, lat)) {
                    activity.showConfirmDialog()
                } else {
                    val busStopName = stop.stopName
                    PassbyActivity.launch(busStopName, lon, lat, activity)
                }
            }

            is RouteAction.BusInfoAction -> {
                val routeKey = stop.routeKey
                val url = BusUrls.getStationInfoUrl(routeKey)
                BrowserActivity.openPlain(activity, url)
            }

            is RouteAction.ArrivalTimerAction -> {
                val intent = StopTimeCheckActivity.createIntent(activity, stop)
                activity.startActivity(intent)
            }

            is RouteAction.AddStopsAction -> showAddFavoriteDialog(activity, stop)
            is RouteAction.StopDelete -> {
                // Deletion is left to onStopAction, which gets the action's groupId; with no
                // callback, the click only reaches actionListener.
                val id = action.groupId
                onStopAction?.invoke(id, stop)
            }

            is RouteAction.MapAction -> RouteMapActivity.launchForStop(activity, stop)
            is RouteAction.MrtAction -> {
                val metroType = action.metro
                MetroActivity.launchWithLocation(activity, stop.lon, stop.lat, metroType)
            }

            RouteAction.RoutePlanningAction -> DirectionsActivity.start(activity, stop)
            is RouteAction.TrainAction -> StationTimetableActivity.start(activity, stop.lat, stop.lon)
            is RouteAction.HighSpeedRailAction -> HighSpeedRailActivity.start(activity, stop.lat, stop.lon)
            is RouteAction.BikeAction -> BikeActivity.start(activity, stop.lat, stop.lon)
            // Cancel needs no work here but still falls through to the actionListener notification
            // below.
            RouteAction.CancelAction -> Unit
        }

        // Runs after every dispatched action, so actionListener hears of the click after the
        // screen or dialog was started; an empty actionId is not reported.
        if (action.actionId.isNotEmpty()) {
            actionListener?.onActionClick(action.actionId)
        }
    }

    private fun onActionsDismissed(actionListener: ActionSheetFragment.ActionClickListener?, result: Bundle) {
        // Any non-positive result is reported with CancelAction's id, so a dismissed sheet looks
        // the same to actionListener as picking cancel.
        actionListener?.onActionClick(RouteAction.CancelAction.actionId)
    }

    private fun onAddStopResult(onAddStop: (() -> Unit)?, result: Bundle) {
        // The comparison with true makes a null from getCreated count as not saved.
        if (StopSearchFragment.getCreated(result) == true) {
            onAddStop?.invoke()
        }
    }

    private fun registerAddStopListener(activity: AppCompatActivity, onAddStop: () -> Unit) {
        // This key must equal the one passed to StopSearchFragment.newInstance in
        // showAddFavoriteDialog.
        activity.supportFragmentManager.setFragmentResultListener(
            "bus_common_action_add_stop",
            activity
        ) { result ->
            onAddStopResult(onAddStop, result)
        }
    }

    private fun registerGetOffAlarmListener(activity: AppCompatActivity) {
        // Same key as requestGetOffAlarm; the get-on and permission keys below pair the same way
        // with their request methods.
        GetOffAlarm.registerGetOffListener(activity, "bus_common_action_get_off_alarm")
    }

    private fun registerGetOnAlarmListener(activity: AppCompatActivity) {
        GetOnAlarm.registerGetOnListener(activity, "bus_common_action_get_on_alarm")
    }

    private fun registerNotificationPermissionListener(activity: AppCompatActivity) {
        // With onGranted null, non-positive permission results do nothing, while the positive one
        // still triggers the recheck.
        NotificationPermission.registerPermissionListener(activity, onGranted = null, "bus_common_request_notification_permission_request")
    }

    private fun showAddFavoriteDialog(activity: AppCompatActivity, stop: Stop) {
        activity.showDialogFragment(
            StopSearchFragment.newInstance(stop, "bus_common_action_add_stop"),
            "fragment_dialog_addfavorite"
        )
    }

    /**
     * Shows the exact-alarm reminder message as an alert snackbar placed with the given gravity,
     * anchored to view when one is given, whose action opens the exact-alarm settings screen.
     */
    fun showAddFavoriteAction(activity: AppCompatActivity, gravity: Int, view: View?) = with(activity) {
        val message = getString(R.string.bus_common_set_reminder_exact_alarm_message)
        val actionText = getString(R.string.bus_common_set_reminder_action_open_exact_alarm_settings)
        showSnackbar(
            message = message,
            isAlert = true,
            gravity = gravity,
            anchor = view,
            action = ToastAction(
                actionText,
                { openExactAlarmSettings(activity) }
            )
        )
    }

    /**
     * The package: URI built from packageName points the settings screen at this app's own entry.
     */
    private fun openExactAlarmSettings(activity: AppCompatActivity) {
        // Open the system exact-alarm permission/settings screen so the user can enable exact alarms.
        val intent = Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:${activity.packageName}"))
        activity.startActivity(intent)
    }

    private fun requestGetOffAlarm(activity: AppCompatActivity, stop: Stop) {
        GetOffAlarm.showGetOffAlarmDialog(activity, stop, "bus_common_action_get_off_alarm")
    }

    private fun requestGetOnAlarm(activity: AppCompatActivity, stop: Stop) {
        GetOnAlarm.showGetOnAlarmDialog(activity, stop, "bus_common_action_get_on_alarm")
    }

    fun requestNotificationPermission(activity: AppCompatActivity) {
        NotificationPermission.showPermissionRequest(activity, "bus_common_request_notification_permission_request")
    }

    /**
     * Below API level S there is no exact-alarm permission to check, so true is returned; from S
     * on AlarmManager decides, and a missing service counts as not allowed.
     */
    fun canScheduleExact(context: Context) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.canScheduleExactAlarms() ?: false
    } else {
        true
    }

    fun showActionsFor(stop: Stop, actions: List<ActionItemBuilder>, appCompatActivity: AppCompatActivity) {
        // Each builder gets its position in the list, so the first item is built with 0, the
        // second with 1, and so on.
        val builtActions = actions.mapIndexed { index, it -> it.build(index) }

        val stopName: String = stop.stopName

        val extras = Bundle().apply {
            // Read back by onStopActionResult under the same key to know which stop the action
            // applies to.
            putParcelable("bus_common_bundle_stop", stop)
        }

        val sheet = ActionSheetFragment.newInstance(
            action = "bus_common_action_stop_actions",
            title = stopName,
            actions = ArrayList(builtActions),
            extras = extras
        )

        sheet.showFragmentSafely(appCompatActivity.supportFragmentManager, "fragment_dialog_action")
    }
}
