/*
 * Presents a trip-options dialog and builds preset Material date and time pickers.
 * DirectionsOptionDialog copies the incoming options into remembered state, which holds a route
 * type and a map of chosen transit modes. It then fills the content slot of LorsaLia with a
 * checkbox group for modes and a radio group for the route type. Every tap changes that state
 * first and then passes a fresh DirectionOptionResult, built by fromTransitMap, to updateState.
 */
package directions.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.timepicker.MaterialTimePicker
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import java.util.Calendar
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentSet
import app.resources2.ResourceIds
import bus.theme.LocalColorScheme
import app.bus.input.BusCompoundButtons

@Composable
fun DirectionsOptionDialog(
    options: DirectionOptionResult,
    onDismissRequest: (DirectionOptionResult?) -> Unit
) {
    // Seeded from options only on first composition; remember has no key, so a later options
    // argument does not reset the chosen route type.
    var routeType: Int by remember {
        mutableStateOf(options.routeType)
    }

    // Keys are the selected transit modes: 0 bus, 1 metro, 2 train
    val transit: MutableMap<Int, Int> = remember {
        // A snapshot state map, so edits made in onChecked trigger recomposition. Each entry maps
        // a mode to itself, so only the keys matter: with bus and train enabled it starts as {0=0,
        // 2=2}.
        mutableStateMapOf(
            *buildList<Pair<Int, Int>> {
                if (options.transitBus) {
                    add(Pair(0, 0))
                }

                if (options.transitMetro) {
                    add(Pair(1, 1))
                }

                if (options.transitTrain) {
                    add(Pair(2, 2))
                }
            }.toTypedArray()
        )
    }

    LorsaLia<DirectionOptionResult>(
        stringResource(ResourceIds.optionsDialogTitle),
        stringResource(ResourceIds.optionsDialogPositive),
        stringResource(ResourceIds.optionsDialogNegative),
        null,
        true,
        onDismissRequest = onDismissRequest
    ) { requestDismiss, titleElevationEnabler, buttonEnabler, updateState ->
        val singleChoiceCheckboxItems =
            persistentListOf(
                stringResource(ResourceIds.transitBus),
                stringResource(ResourceIds.transitMetro),
                stringResource(ResourceIds.transitTrain)
            )

        // Reading the keys during composition makes the checkbox group reflect each toggle; they
        // follow the same 0, 1, 2 order as the labels above.
        val singleChoiceCheckboxTypes = transit.keys.toPersistentSet()

        Column {
            Text(
                text = stringResource(ResourceIds.transitLabel),
                modifier = Modifier.padding(start = 24.dp),
                fontSize = 14.sp,
                color = LocalColorScheme.current.text_primary
            )

            // onChecked toggles mode i, adding it if absent and removing it if present. With bus
            // and metro selected, a tap on 1 leaves only key 0, so the next result has
            // transitMetro false and keeps routeType.
            BusCompoundButtons.busCheckBox(
                itemText = singleChoiceCheckboxItems,
                itemType = singleChoiceCheckboxTypes,
                onChecked = { i ->
                    if (transit[i] == null) {
                        transit[i] = i
                    } else {
                        transit.remove(i)
                    }

                    updateState(DirectionOptionResult.fromTransitMap(transit, routeType))
                }
            )

            Spacer(
                modifier = Modifier.size(12.dp)
            )

            Text(
                text = stringResource(ResourceIds.routeTypeLabel),
                modifier = Modifier.padding(start = 24.dp),
                fontSize = 14.sp,
                color = LocalColorScheme.current.text_primary
            )

            val singleChoiceRadioItems =
                persistentListOf(
                    stringResource(ResourceIds.routeTypeOption0),
                    stringResource(ResourceIds.routeTypeOption1),
                    stringResource(ResourceIds.routeTypeOption2)
                )

            // routeType is assigned before the result is built so updateState receives the newly
            // picked value, not the previous one.
            BusCompoundButtons.busRadioButton(
                itemText = singleChoiceRadioItems,
                selectValue = routeType,
                onChecked = { i ->
                    routeType = i

                    updateState(DirectionOptionResult.fromTransitMap(transit, routeType))
                }
            )
        }
    }
}

/**
 * Builds a TimePicker dialog preset to the current hour and minute.
 *
 * @return MaterialTimePicker instance ready to be shown
 */
fun buildTimePicker(): MaterialTimePicker {
    // The hour and minute are read once in the default time zone, so the picker opens at the time
    // it was built, not the time it is shown.
    val cal = Calendar.getInstance()
    val hourOfDay = cal[Calendar.HOUR_OF_DAY]
    val minute = cal[Calendar.MINUTE]

    val builder =
        MaterialTimePicker
            .Builder()
            .setTimeFormat(0)
            .setHour(hourOfDay)
            .setMinute(minute)
    return builder.build()
}

/**
 * Builds a DatePicker dialog with calendar constraints based on today and a date 6 months in the future.
 * The dialog is configured for single date selection and displays an empty title.
 *
 * @param now Calendar instance representing the current date
 * @return MaterialDatePicker instance ready to be shown
 */
fun buildDatePicker(now: Calendar): MaterialDatePicker<Long> {
    // The upper bound counts from the current time, not from now, and Calendar.add clamps the day
    // of month when the target month is shorter. The validator also rejects days from that bound
    // onward.
    val sixMonthsLater = Calendar.getInstance()
    sixMonthsLater.add(Calendar.MONTH, 6) // Add 6 months to the current date

    val constraintsBuilder =
        CalendarConstraints
            .Builder()
            .setStart(MaterialDatePicker.todayInUtcMilliseconds())
            .setEnd(sixMonthsLater.timeInMillis)
            .setValidator(DateValidatorPointBackward.before(sixMonthsLater.timeInMillis))

    val builder =
        MaterialDatePicker
            .Builder
            .datePicker()
            .setTitleText("")
    // The picker reads the selection as UTC, so the zone offset is added to keep the local
    // calendar day. At UTC+9, 01:00 local is 16:00 UTC on the previous day, and adding nine hours
    // gives 01:00 UTC on the local date.
    return builder
        .setSelection(now.timeInMillis + now.timeZone.getOffset(now.timeInMillis))
        .setCalendarConstraints(constraintsBuilder.build())
        .build()
}
