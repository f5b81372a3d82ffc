/*
 * Draws the high-speed rail screen in Compose. It shows a loader until the railway data arrives,
 * and a retry view when the load failed or the line has no stations. Otherwise it shows the
 * station timetables. StationTimetables keeps the selected station index and moves it to the
 * station nearest the current location whenever the station list or refresh time changes. It asks
 * the view model for that station's timetable, and Departures lists each direction's trains,
 * greying those whose departure time has passed.
 */
package rail

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.R
import app.bus.style.BusTopAppBar
import app.railway.HighSpeedRailViewModel
import app.railway.RailwayData
import app.railway.nearestStationIndex
import app.settings.SettingsHelper
import app.train.TrainTimetable
import app.ui2.BusMangoLoader
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import java.util.Date

/**
 * High-speed rail screen: the stations of the line, the one nearest to the location chosen at each
 * refresh, and the day's departures of the chosen station in both directions.
 */
@Composable
fun screen(
    refreshTime: State<Long>,
    uiState: State<Result<RailwayData>?>,
    getCurrentLocation: () -> Location,
    appColorDark: State<Int>,
    appColorLight: State<Int>,
    refreshLocation: () -> Unit,
    localeCode: State<SettingsHelper.AppLocale>,
) {
    BusTheme {
        Scaffold(topBar = { BusTopAppBar(stringResource(R.string.high_speed_rail_title)) }) { innerPadding ->
            Box(Modifier.padding(innerPadding).fillMaxSize()) {
                // A null state means no result yet; a failed Result gives null data and so the
                // retry view.
                val result = uiState.value
                val data = result?.getOrNull()
                when {
                    result == null -> BusMangoLoader(Modifier.align(Alignment.Center))
                    data == null -> BusEmptyViewContent(
                        modifier = Modifier.fillMaxSize(),
                        title = stringResource(R.string.high_speed_rail_no_data),
                        buttonText = stringResource(R.string.retry),
                        onButtonClick = refreshLocation,
                    )
                    // A successful load with no stations gets the same retry view, so
                    // StationTimetables never sees an empty list.
                    data.stationList.isEmpty() -> BusEmptyViewContent(
                        modifier = Modifier.fillMaxSize(),
                        title = stringResource(R.string.high_speed_rail_no_data),
                        buttonText = stringResource(R.string.retry),
                        onButtonClick = refreshLocation,
                    )
                    else -> StationTimetables(data, refreshTime.value, getCurrentLocation, Color(appColorLight.value), localeCode.value)
                }
            }
        }
    }
}

@Composable
private fun StationTimetables(
    data: RailwayData,
    refreshTime: Long,
    getCurrentLocation: () -> Location,
    headerColor: Color,
    locale: SettingsHelper.AppLocale,
) {
    val stations = data.stationList
    // Any negative result from nearestStationIndex becomes 0, the first station. Keying remember
    // on stations resets the choice when the list changes.
    var selected by remember(stations) { mutableIntStateOf(nearestStationIndex(stations, getCurrentLocation()).coerceAtLeast(0)) }
    // Each new refresh time picks the nearest station again, replacing a station the user tapped.
    LaunchedEffect(stations, refreshTime) {
        selected = nearestStationIndex(stations, getCurrentLocation()).coerceAtLeast(0)
    }
    val viewModel: HighSpeedRailViewModel = viewModel()
    // screen only reaches this with a non-empty list, so index 0 always exists.
    val station = stations[selected]
    // A change of station, refresh time or locale reloads the timetable; a locale change alone
    // also triggers it.
    LaunchedEffect(station.stationId, refreshTime, locale) {
        // A refresh time of 0 or less falls back to the current clock. That time then supplies
        // both the day string and the time passed to loadTimeTable.
        val now = if (refreshTime > 0) refreshTime else System.currentTimeMillis()
        viewModel.loadTimeTable(TrainHelper.formatDay(Date(now)), station.stationId, now)
    }
    // Null until the view model posts a result, which shows the loader below.
    val timetable by viewModel.result.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        // Tapping a name only changes selected; the keyed effect above then loads that station's
        // timetable.
        LazyRow(Modifier.fillMaxWidth().background(headerColor)) {
            itemsIndexed(stations) { index, item ->
                Text(
                    text = item.name,
                    modifier = Modifier.clickable { selected = index }.padding(12.dp),
                    fontWeight = if (index == selected) FontWeight.Bold else FontWeight.Normal,
                    color = LocalBusColors.current.textPrimary,
                )
            }
        }
        val rows = timetable?.getOrNull()
        when {
            timetable == null -> Box(Modifier.fillMaxSize()) { BusMangoLoader(Modifier.align(Alignment.Center)) }
            // A failed load and an empty timetable both show the no-train message, without a retry
            // button.
            rows == null || rows.timeTable.isEmpty() -> BusEmptyViewContent(
                modifier = Modifier.fillMaxSize(),
                title = stringResource(R.string.high_speed_rail_no_train),
            )
            else -> Row(Modifier.fillMaxSize()) {
                // partition keeps the timetable order within each half. Trains with
                // isDirectionZero go to the first column, titled clockwise, and the rest go to the
                // second.
                val (southbound, northbound) = rows.timeTable.partition { it.isDirectionZero }
                Departures(Modifier.weight(1f), stringResource(R.string.clockwise), southbound, data)
                Departures(Modifier.weight(1f), stringResource(R.string.counter_clockwise), northbound, data)
            }
        }
    }
}

@Composable
private fun Departures(modifier: Modifier, title: String, trains: List<TrainTimetable>, data: RailwayData) {
    // Read once per composition, so a train that departs while the list stays unchanged keeps its
    // colour until the next recomposition.
    val now = System.currentTimeMillis()
    LazyColumn(modifier) {
        item { Text(title, Modifier.padding(8.dp), fontWeight = FontWeight.Bold, color = LocalBusColors.current.textSecondary) }
        itemsIndexed(trains) { _, train ->
            val type = data.typeMap[train.type]
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Text(
                    TrainHelper.formatTime(train.depTimeMillis, "--:--"),
                    Modifier.padding(end = 8.dp),
                    color = if (train.depTimeMillis < now) LocalBusColors.current.textSecondary else LocalBusColors.current.textPrimary,
                )
                // A type colour of 0 counts as unset and falls back to the primary text colour.
                Text(
                    "${type?.name.orEmpty()} ${train.code}".trim(),
                    color = type?.color?.takeIf { it != 0 }?.let { Color(it) } ?: LocalBusColors.current.textPrimary,
                )
            }
        }
    }
}
