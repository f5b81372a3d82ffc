/*
 * Shows a single-choice dialog of get-off alarm distances for a stop and opens with the last
 * distance used already selected. The menu labels come from a string array, while the distances
 * come from GetOffAlarm's alarmOffsets. A label and a distance are matched only by their index.
 * When a valid item is picked, the distance is saved as the new default and AlarmService starts a
 * get-off alarm for the stop. The caller's callback runs in every case.
 */
package app.bus.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.model.Stop
import app.resources2.R
import app.settings.SettingsHelper
import app.transit.menu.GetOffAlarm
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import kotlinx.collections.immutable.toImmutableList

@Composable
fun BusGetOffAlarmDialog(stop: Stop, onGetOffAlarmSelected: () -> Unit) {
    val context = LocalContext.current
    val lastSetMeters = SettingsHelper(context).lastGetOffAlarmMeters
    val distances = with(GetOffAlarm) { context.alarmOffsets }
    val selected = distances.indexOf(lastSetMeters)
    val stopName = stop.stopName
    val resources = context.resources
    val distancesStrings = resources.getStringArray(R.array.stop_map_distance_values)
    val distancesMenu = distancesStrings.toList().toImmutableList()
    val title = stringResource(R.string.stop_get_off_alarm_set_title)
    val desc = stringResource(R.string.stop_dialog_get_off_alarm_description)

    // A null or out-of-range index leaves the distance null. In that case no alarm is created and
    // nothing is saved, but onGetOffAlarmSelected still runs.
    fun onStopSelected(selected: Int?) {
        var distance: Int? = null
        if (selected != null) {
            val distances = with(GetOffAlarm) { context.alarmOffsets }
            distance = distances.getOrNull(selected)
        }
        if (distance != null) {
            SettingsHelper(context).lastGetOffAlarmMeters = distance
            // The stop's coordinates are passed longitude first, then latitude.
            AlarmService.createGetOff(
                context, stop, stop.lon, stop.lat,
                distance
            )
        }
        onGetOffAlarmSelected()
    }

    LorsaLia(
        stopName,
        title,
        desc,
        items = distancesMenu,
        selectedIndex = if (selected >= 0) selected else 0,
        dismissOnSelect = true,
        onItemSelected = { selected -> onStopSelected(selected) }
    )
}
