/*
 * Lets the user pick how many minutes ahead a get-on alarm fires for a stop. The last pick, kept
 * in SettingsHelper, preselects its entry. Confirming stores the new choice and schedules it
 * through AlarmService before the caller is notified.
 */
package app.bus.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.model.Stop
import app.resources2.ResourceIds2
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService
import com.quatador.mobile.client.android.transit.bus.ui.view.ChoiceDialogWithSelection
import kotlinx.collections.immutable.toImmutableList

@Composable
fun BusGetOnAlarmDialog(
    stop: Stop,
    onGetOnSelected: () -> Unit,
) {
    val context = LocalContext.current
    // -1 is the "off" entry; every other value is a number of minutes shown in the list and passed
    // to AlarmService.
    val values = intArrayOf(-1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20)
    val lastSelectedAlarm = SettingsHelper(context).lastGetOnAlarmMinutes

    // index of the last chosen timing, the first entry when none matches
    var initSelection = 0
    // Builds the labels and finds the preselected index in one pass; for example, a stored 5 gives
    // index 4, and a value not in the list leaves index 0 ("off").
    val names = values.mapIndexed { index, alarmTiming ->
        if (lastSelectedAlarm == alarmTiming) {
            initSelection = index
        }
        if (alarmTiming < 0) {
            stringResource(ResourceIds2.get_on_alarm_option_off)
        } else {
            stringResource(ResourceIds2.get_on_alarm_option_minutes, alarmTiming)
        }
    }

    ChoiceDialogWithSelection(
        title = stop.stopName,
        items = names.toImmutableList(),
        message = stringResource(ResourceIds2.get_on_alarm_dialog_message),
        positiveText = stringResource(ResourceIds2.get_on_alarm_dialog_confirm),
        initSelection = initSelection,
        autoDismiss = true,
        onConfirmedPositiveSelection = { selectedIndex ->
            val selectedAlarm = if (selectedIndex == null || selectedIndex == -1) {
                // When nothing is selected, nothing is saved or scheduled, but onGetOnSelected is
                // still called.
                null
            } else {
                // Any real index is mapped back through values, so picking "off" yields -1, which
                // is stored and scheduled like any other value.
                values[selectedIndex]
            }

            if (selectedAlarm != null) {
                val settingsHelper = SettingsHelper(context)
                settingsHelper.lastGetOnAlarmMinutes = selectedAlarm

                // schedule the alarm
                AlarmService
                    .createBusArrival(context, stop, selectedAlarm)
            }

            onGetOnSelected()
        },
    )
}
