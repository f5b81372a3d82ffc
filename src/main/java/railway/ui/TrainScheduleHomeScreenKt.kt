/*
 * Builds the train timetable search screen, with a route picker, a date and time row, a
 * departure/arrival toggle, a search button and the list of recent searches. Station data, origin,
 * destination and history come from TrainScheduleHomeViewModel as LiveData observed as Compose
 * state. Direction, the picked date and time, and the open dialog live in remembered local state.
 * A single selectedPickerType value decides which dialog, if any, is shown, and each dialog sets
 * it back to None when it closes. StationDialog picks a region and then a station, and
 * StationErrorDialog is shown instead when station data is missing.
 */
package railway.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.R
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.timepicker.MaterialTimePicker
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleHomeActivity
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultActivity
import com.quatador.mobile.client.android.transit.bus.ui.view.BusButton
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody
import com.quatador.mobile.client.android.transit.bus.ui.view.EmptyViewSizes
import com.quatador.mobile.client.android.transit.bus.ui.view.ButtonSpec
import com.quatador.mobile.client.android.transit.bus.ui.view.ButtonType
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import app.train.TrainRegion
import app.train.TrainSearchOption
import app.train.TrainStation
import app.bus.api.NetworkStatus
import app.railway.DateTimeString
import app.railway.RailType
import app.railway.TrainScheduleHomeViewModel
import app.ui2.BusScreenBasic as BusScreen
import bus.theme.LocalBusColors
import theme.LocalBusTextDimens
import theme.LocalBusTypography
import theme.scaledTextStyle
import app.ui2.BusScreenState as ToolbarConfig
import railway.ui.trainInput as OptionRow
import app.util3.showDialogFragment
import app.bus.input.BusBottomDialog
import widget.RailwayRegionStationGuidanceLayout
import java.util.Calendar

/**
 * Search hands a TrainScheduleSearchCondition to onSearchClicked, and logEvent receives a short
 * tag for each user action.
 */
@Composable
fun TrainScheduleHomeScreen(
    modifier: Modifier = Modifier,
    viewModel: TrainScheduleHomeViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    logEvent: (String) -> Unit,
    onSearchClicked: (TrainScheduleResultActivity.TrainScheduleSearchCondition) -> Unit
) {
    val titleStyle = scaledTextStyle(
        LocalBusTypography.current.title.copy(
            color = LocalBusColors.current.textTitle,
            fontWeight = FontWeight.Medium,
        ),
        LocalBusTextDimens.current.scale,
    )
    // Starts as Departure and is changed only by the option row's icon, which cycles through the
    // entries.
    var direction by remember { mutableStateOf(TrainSearchOption.Departure) }
    // Only one dialog or picker can be open at a time. None means nothing is shown, and every
    // dialog branch below resets to None when it closes.
    var selectedPickerType by remember { mutableStateOf(TrainScheduleHomeActivity.PickerType.None) }
    // Starts at the current time. The pickers assign a new DateTimeString instead of changing the
    // old one, and that assignment is what triggers recomposition.
    var selectedDateTime by remember { mutableStateOf(DateTimeString(System.currentTimeMillis())) }
    val historyItems by viewModel.getSearchHistory().observeAsState()
    // Both origin and destination are null until their LiveData has a value, which keeps
    // searchReady false.
    val origin by viewModel.getOrigin().observeAsState()
    val destination by viewModel.getSearchReady().observeAsState()
    // Because origin and destination are State-backed delegates, derivedStateOf tracks their reads
    // and recomputes without remember keys.
    val searchReady by remember { derivedStateOf { origin != null && destination != null } }
    val context: Context = LocalContext.current

    // The dialog is chosen from state on each recomposition, so setting selectedPickerType is all
    // it takes to open or close one.
    when (selectedPickerType) {
        TrainScheduleHomeActivity.PickerType.None -> Unit
        TrainScheduleHomeActivity.PickerType.OriginStationPicker -> {
            // Falls back to an empty list if station data is absent, although this branch is only
            // reached after the tap handlers found the data non-empty.
            StationDialog(
                regions = (viewModel.getRailWayData().value ?: emptyList()).toImmutableList(),
                selected = origin,
                onStationSelected = { station ->
                    viewModel.setOrigin(station ?: origin)
                    selectedPickerType = TrainScheduleHomeActivity.PickerType.None
                }
            )
        }
        TrainScheduleHomeActivity.PickerType.DestinationStationPicker -> {
            StationDialog(
                regions = (viewModel.getRailWayData().value ?: emptyList()).toImmutableList(),
                selected = destination,
                onStationSelected = { station ->
                    viewModel.setDestination(station ?: destination)
                    selectedPickerType = TrainScheduleHomeActivity.PickerType.None
                }
            )
        }
        // Reached when station data was null or empty at the moment a station field was tapped.
        TrainScheduleHomeActivity.PickerType.StationDataError -> {
            StationErrorDialog(onDismiss = { selectedPickerType = TrainScheduleHomeActivity.PickerType.None })
        }
        TrainScheduleHomeActivity.PickerType.DateTimePicker -> {
            // activity is null when the context is not an AppCompatActivity, and then the ?. call
            // below shows nothing.
            val activity = LocalContext.current as? AppCompatActivity
            // LaunchedEffect(Unit) runs once while this branch stays composed. The picker is a
            // DialogFragment shown outside Compose, and the branch stays until the dismiss
            // listener resets the state, so the next opening launches a fresh effect.
            LaunchedEffect(Unit) {
                val calendar = Calendar.getInstance()
                // The last selectable day is the railway's booking limit (counting today) ahead
                calendar.add(Calendar.DAY_OF_MONTH, RailType.RAILWAY.limit - 1)
                // For example, with a limit of 30 the end bound is 29 days after the current
                // moment, and the start bound is today's UTC midnight.
                val constraintsBuilder = CalendarConstraints.Builder()
                    .setStart(MaterialDatePicker.todayInUtcMilliseconds())
                    .setEnd(calendar.timeInMillis)
                    .setValidator(DateValidatorPointBackward.before(calendar.timeInMillis))
                val titleBuilder = MaterialDatePicker.Builder.datePicker().setTitleText("")
                // MaterialDatePicker works with UTC-midnight milliseconds, so the stored timestamp
                // is converted with utcDayOf in its own time zone to preselect the current day.
                val datePicker = titleBuilder.setSelection(utcDayOf(selectedDateTime.timestamp, selectedDateTime.timeZone))
                    .setCalendarConstraints(constraintsBuilder.build())
                    .build()
                // The chosen UTC day is combined with the previously picked hour and minute
                // through localTimeOf, so changing the date keeps the chosen time.
                // selectedDateTime is read when the click happens, not when the effect launched.
                datePicker.addOnPositiveButtonClickListener { selection ->
                    selectedDateTime = DateTimeString(
                        localTimeOf(selection, selectedDateTime.timeZone, selectedDateTime.hour, selectedDateTime.minute)
                    )
                }
                // A DialogFragment is dismissed after a positive click too, so this resets the
                // state whether the user confirms or cancels.
                datePicker.addOnDismissListener {
                    selectedPickerType = TrainScheduleHomeActivity.PickerType.None
                }
                activity?.showDialogFragment(datePicker, "date_picker")
            }
        }
        TrainScheduleHomeActivity.PickerType.TimePicker -> {
            val activity = LocalContext.current as? AppCompatActivity
            LaunchedEffect(Unit) {
                // Prefilled with the currently picked hour and minute, so reopening the picker
                // shows the last choice.
                val timePicker = MaterialTimePicker.Builder()
                    .setTimeFormat(0)
                    .setInputMode(0)
                    .setHour(selectedDateTime.hour)
                    .setMinute(selectedDateTime.minute)
                    .setTitleText("")
                    .build()
                // Copies the stored timestamp into a default-time-zone Calendar and replaces only
                // the hour and minute. The date and the leftover seconds stay the same, so
                // 10:15:42 with 08:30 picked becomes 08:30:42 on that date.
                timePicker.addOnPositiveButtonClickListener {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = selectedDateTime.timestamp
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                    calendar.set(Calendar.MINUTE, timePicker.minute)
                    selectedDateTime = DateTimeString(calendar.timeInMillis)
                }
                timePicker.addOnDismissListener {
                    selectedPickerType = TrainScheduleHomeActivity.PickerType.None
                }
                activity?.showDialogFragment(timePicker, "time_picker")
            }
        }
        // Confirmation before clearing the search history. The dialog closes whatever the answer.
        TrainScheduleHomeActivity.PickerType.DeleteHistory -> {
            LorsaLiaWithBody(
                title = stringResource(R.string.train_schedule_history_dialog_title),
                body = stringResource(R.string.train_schedule_history_dialog_body),
                dismissButtonText = stringResource(R.string.train_schedule_dialog_confirm),
                confirmButtonText = stringResource(R.string.train_schedule_dialog_cancel),
                onClick = { confirmed ->
                    if (confirmed == true) {
                        // Runs only for an explicit true result, and any other result just closes
                        // the dialog.
                        viewModel.cleanHistory()
                    }
                    selectedPickerType = TrainScheduleHomeActivity.PickerType.None
                },
            )
        }
    }

    // Everything scrolls vertically inside one Column with 16dp side padding under the default
    // toolbar configuration.
    BusScreen(modifier, ToolbarConfig()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.train_schedule_title_route),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
                style = titleStyle,
            )

            // The three lambdas handle, in order, a tap on the origin field, a tap on the
            // destination field and the swap action.
            StationSelector(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                origin,
                destination,
                {
                    // The check reads the LiveData value at tap time, so the error dialog replaces
                    // the picker whenever station data has not loaded or is empty.
                    selectedPickerType = if (!viewModel.getRailWayData().value.isNullOrEmpty()) {
                        TrainScheduleHomeActivity.PickerType.OriginStationPicker
                    } else {
                        TrainScheduleHomeActivity.PickerType.StationDataError
                    }
                },
                {
                    selectedPickerType = if (!viewModel.getRailWayData().value.isNullOrEmpty()) {
                        TrainScheduleHomeActivity.PickerType.DestinationStationPicker
                    } else {
                        TrainScheduleHomeActivity.PickerType.StationDataError
                    }
                },
                {
                    // The origin is copied first so the destination receives the old origin even
                    // if setOrigin updates the observed state at once.
                    val tempOrigin = origin
                    viewModel.setOrigin(destination)
                    viewModel.setDestination(tempOrigin)
                    logEvent("switch")
                },
            )

            // Holds the measured width of the date text in Dp and is passed back into DateTimeRow.
            // It stays Unspecified until the first measurement, and each size change recomposes
            // the row.
            var dateTimeLabelWidth by remember { mutableStateOf(Dp.Unspecified) }
            DateTimeRow(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                stringResource(R.string.train_schedule_label_date_time),
                stringResource(R.string.train_schedule_label_date_time) + " " +
                    selectedDateTime.dateString + " " + selectedDateTime.timeString,
                dateTimeLabelWidth,
                { _, _ ->
                    val density = LocalDensity.current
                    // Tapping the date opens the date picker, while the time text next to it opens
                    // the time picker.
                    Text(
                        text = selectedDateTime.dateString,
                        modifier = Modifier
                            .clickable { selectedPickerType = TrainScheduleHomeActivity.PickerType.DateTimePicker }
                            .onSizeChanged { size -> dateTimeLabelWidth = with(density) { size.width.toDp() } },
                    )
                    Text(
                        text = selectedDateTime.timeString,
                        modifier = Modifier
                            .clickable { selectedPickerType = TrainScheduleHomeActivity.PickerType.TimePicker },
                    )
                },
                null,
                {},
            )

            // Shows the current direction's label, and the swap icon's action switches to the
            // other direction.
            OptionRow(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                stringResource(R.string.train_schedule_label_search_option),
                "",
                stringResource(direction.labelRes),
                R.drawable.ic_swap,
                R.string.train_schedule_cd_switch_option,
                {
                    // The event is logged with the direction as it was before the switch.
                    logEvent(
                        when (direction) {
                            TrainSearchOption.Departure -> "departure"
                            TrainSearchOption.Arrival -> "arrival"
                        }
                    )
                    val optionCount = TrainSearchOption.entries.size
                    // Moves to the next entry by ordinal and wraps with modulo. The when above
                    // lists exactly two entries, so Departure (0) becomes Arrival (1) and Arrival
                    // becomes Departure ((1 + 1) % 2 = 0).
                    direction = TrainSearchOption.entries[(direction.ordinal + 1) % optionCount]
                },
            )

            // searchReady is passed into ButtonSpec, tying the button to both stations being set.
            BusButton(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                stringResource(R.string.train_schedule_search),
                ButtonSpec(ButtonType.Primary(), EmptyViewSizes.RegularSizes, searchReady),
                {
                    logEvent("query")
                    // Delegated properties cannot be smart-cast, so they are copied into locals
                    // before the null check.
                    val from = origin
                    val to = destination
                    if (from != null && to != null) {
                        viewModel.searchTrain(from, to, direction)
                    }
                    // Each missing field ends the click through return@BusButton, so
                    // onSearchClicked runs only when both stations have an id and a name. The
                    // condition also carries the picked timestamp and direction.
                    val originId = origin?.stationId ?: return@BusButton
                    val originName = origin?.name ?: return@BusButton
                    val destinationId = destination?.stationId ?: return@BusButton
                    val destinationName = destination?.name ?: return@BusButton
                    onSearchClicked(
                        TrainScheduleResultActivity.TrainScheduleSearchCondition(
                            originId,
                            originName,
                            destinationId,
                            destinationName,
                            selectedDateTime.timestamp,
                            direction,
                        )
                    )
                },
            )

            // The whole row is tappable and opens the delete-history confirmation after logging.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        logEvent("delete_history")
                        selectedPickerType = TrainScheduleHomeActivity.PickerType.DeleteHistory
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.train_schedule_search_history),
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            // context.getString is used because stringResource is composable and
                            // cannot be called inside the semantics lambda.
                            contentDescription = context.getString(R.string.accessibility_cd_search_history)
                        },
                    style = titleStyle,
                )
                Icon(
                    painter = painterResource(R.drawable.ic_history),
                    contentDescription = null,
                    modifier = Modifier.size(with(LocalDensity.current) { LocalBusTextDimens.current.large.fontSize.toDp() }),
                    tint = LocalBusColors.current.iconPrimary,
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.train_schedule_clear_history),
                    modifier = Modifier.semantics {
                        contentDescription = context.getString(R.string.accessibility_cd_clear_history)
                    },
                    color = LocalBusColors.current.textAction,
                    style = titleStyle,
                )
            }

            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
            )

            // A null history, before the LiveData emits, is treated as empty and shows the
            // placeholder.
            val items = historyItems ?: emptyList()
            if (items.isNotEmpty()) {
                // A divider is drawn between rows but not after the last one, so three items get
                // two dividers.
                val lastIndex = items.size - 1
                items.mapIndexed { index, item ->
                    val isLast = index == lastIndex
                    Column {
                        Row(
                            modifier = Modifier
                                .clickable {
                                    // Tapping an entry only refills origin and destination. The
                                    // user still presses search.
                                    logEvent("history")
                                    viewModel.setOrigin(item.originStation)
                                    viewModel.setDestination(item.destinationStation)
                                }
                                .fillMaxWidth()
                                .padding(vertical = 16.dp)
                                .clearAndSetSemantics {
                                    contentDescription = context.getString(
                                        R.string.accessibility_cd_history_item,
                                        item.originStation.name,
                                        item.destinationStation.name,
                                    )
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.originStation.name + " - " + item.destinationStation.name,
                                modifier = Modifier.weight(1f),
                                color = LocalBusColors.current.textPrimary,
                                fontSize = LocalBusTextDimens.current.medium.fontSize,
                                fontWeight = FontWeight.Medium,
                                lineHeight = LocalBusTextDimens.current.medium.lineHeight,
                            )
                            Icon(
                                painter = painterResource(R.drawable.ic_chevron_right),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = LocalBusColors.current.iconSecondary,
                            )
                        }
                        if (!isLast) {
                            HorizontalDivider(
                                modifier = Modifier.fillMaxWidth(),
                                thickness = 1.dp,
                                color = LocalBusColors.current.divider,
                            )
                        }
                    }
                }
            } else {
                // The empty-state panel is at least 400dp tall with centred text.
                Box(
                    modifier = Modifier
                        .background(
                            color = LocalBusColors.current.backgroundSecondary,
                            shape = RoundedCornerShape(20.dp),
                        )
                        .heightIn(min = 400.dp)
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.accessibility_announce_no_recent_searches_history),
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = LocalBusTextDimens.current.small.fontSize,
                        textAlign = TextAlign.Center,
                        lineHeight = LocalBusTextDimens.current.small.lineHeight,
                    )
                }
            }
        }
    }
}

/**
 * A bottom dialog where the user picks a region and then a station within it. The focus starts on
 * the region and position of selected, if any, and onStationSelected receives the focused station
 * on accept or null on cancel.
 */
@Composable
fun StationDialog(
    regions: ImmutableList<TrainRegion>,
    selected: TrainStation?,
    onStationSelected: (TrainStation?) -> Unit
) {
    // Starts on the region whose list contains selected, or 0 if there is none. For example, a
    // station in the third region gives 2, and a station found nowhere gives 0.
    var selectedRegionIndex by remember(selected) {
        mutableIntStateOf(
            if (selected != null) {
                regions.indexOfFirst { it.stationList.contains(selected) }
                    .takeIf { it != -1 } ?: 0
            } else {
                0
            }
        )
    }
    // Keyed on selectedRegionIndex as well, so switching region resets the focus. It lands on
    // selected's position if that station is in the new region, or 0 otherwise.
    var focusedIndex by remember(selected, selectedRegionIndex) {
        mutableStateOf(
            if (selected == null) {
                0
            } else {
                regions.getOrNull(selectedRegionIndex)?.stationList?.indexOf(selected)
                    ?.takeIf { it != -1 } ?: 0
            }
        )
    }
    // The station list of the current region. It is null when the index is out of range, for
    // example when regions is empty.
    val railwayStations by remember(selectedRegionIndex) {
        mutableStateOf(regions.getOrNull(selectedRegionIndex)?.stationList)
    }
    // The same starting-point title is used whether the dialog was opened for the origin or the
    // destination.
    val dialogTitle = stringResource(R.string.train_schedule_dialog_select_starting_point)
    val positiveLabel = stringResource(R.string.train_schedule_dialog_done)
    BusBottomDialog(
        true,
        dialogTitle,
        positiveLabel,
        { accepted: Boolean ->
            val selectedStation = if (accepted) {
                railwayStations?.getOrNull(focusedIndex)
            } else null
            onStationSelected(selectedStation)
        },
    ) {
        // Region names are rebuilt on each recomposition and keep the same order as regions, so
        // indices match between labels and data.
        val regionLabels = regions.map { it.name }.toImmutableList()
        RailwayRegionStationGuidanceLayout(
            regionLabels,
            selectedRegionIndex,
            { index, _ -> selectedRegionIndex = index },
            (railwayStations?.map { station -> station.name } ?: emptyList()).toImmutableList(),
            focusedIndex,
            { index, _ -> focusedIndex = index },
        )
    }
}

/**
 * Chooses its message by checking network availability when composed. With a network it shows a
 * general error and a feedback prompt, and without one it shows the network error text.
 */
@Composable
private fun StationErrorDialog(
    onDismiss: () -> Unit,
) {
    val (dialogTitle, dialogBody) =
        if (NetworkStatus.create().isNetworkAvailable()) {
            stringResource(R.string.train_schedule_oops) to
                stringResource(R.string.train_schedule_dialog_provide_feedback)
        } else {
            stringResource(R.string.train_schedule_network_error) to
                stringResource(R.string.train_schedule_network_error_message)
        }
    // Any button result is treated as dismissal and calls onDismiss.
    LorsaLiaWithBody(
        title = dialogTitle,
        confirmButtonText = "",
        body = dialogBody,
        onClick = { onDismiss() },
    )
}
