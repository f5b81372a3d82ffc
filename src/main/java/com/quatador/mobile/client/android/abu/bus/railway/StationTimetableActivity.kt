/*
 * Shows a railway station's departures for the current day, split into two direction tabs. The
 * activity resolves a location: an explicit target from the launching intent, else the last known
 * fix, else a default. It loads the station list through RailwayViewModel and hands states and
 * callbacks to StationTimetableScreen. The screen picks the station nearest that location, and
 * each change of the selected station calls back into the activity, which asks
 * StationTimetableViewModel for that station's timetable; results return as observed LiveData
 * state. Each direction page marks trains as passed, latest or normal against a time fixed when
 * the screen first composes, and scrolls once per page to the latest train.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import ads.AdConfig
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import geo.UserLocation
import java.util.Date
import app.location.LocationHelper
import app.railway.RailType
import app.railway.RailwayViewModel
import app.settings.AppEnvironment
import app.train.TrainStation
import app.train.TrainTimetable
import app.util3.getScreenWidthDp
import app.util3.launchSafely
import app.util3.requestPermissionsWithDefaults
import app.util3.startActivitySafely
import app.util3.yi13nSendScreenView
import android.annotation.SuppressLint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ripple as rememberRipple
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.bus.style.BusTopAppBar
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import app.ui2.BusMangoLoader
import app.ui2.ComposeTabLayout as BusTabLayout
import app.ui2.IndicatorStyle
import app.railway.RailwayData
import data.StationTimetableColumn
import geo.LocationResult
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableMap
import app.train.TrainType
import resources.R
import app.settings.SettingsHelper as AppSettings
import app.railway.result.SortOrder as TrainStatus
import app.railway.result.drawStateOverlay
import text.AutoSizeText
import theme.BusTextSize
import theme.BusTextSizes
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import bus.theme.LocalColorScheme
import theme.LocalBusTextSizes
import theme.LocalBusTypography
import theme.digitFontFamily
import theme.nonScaledSp
import widget.TrainTypeLabel
import app.R as IconsR

/**
 * Owns location resolution and data fetching; all drawing is done by StationTimetableScreen, which
 * receives state holders and callbacks rather than the view models themselves.
 */
class StationTimetableActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained view model outlives a recreated activity, so it gets this one's ad factory.
        timetableViewModel.adViewFactory = BusAdViewFactory(this, lifecycle)
        // A fresh fix is requested only when no target station location was given. A fix that
        // arrives replaces the state value, which recomposes the screen and moves it to the
        // station nearest that fix. The coroutine writes userLocation, so it relies on the
        // assignment below having run before the fix comes back.
        if (targetLocation == null) {
            requestPermissionsWithDefaults {
                lifecycleScope.launchSafely {
                    val provider = LocationHelper.getLocation(false, "railway", applicationContext)?.getLocation()
                    provider?.let {
                        userLocation.value = UserLocation.Current(it)
                    }
                }
            }
        }

        // Created before setContent, which reads it; the initial value comes from
        // resolveUserLocation.
        userLocation = mutableStateOf(resolveUserLocation())
        // Expired train data is cleared before the new station fetch below starts.
        stationViewModel.clearExpiredTrainData(this)
        fetchRailwayData()
        // fetchTimetable is passed twice, as the handler for a newly selected station and as the
        // retry action for a failed timetable, so both paths send the same request.
        setContent {
            StationTimetableScreen(locationEnabled, userLocation, stationViewModel.uiStateLiveData.observeAsState(), ::fetchRailwayData, timetableViewModel.getResult().observeAsState(), ::fetchTimetable, ::fetchTimetable, ::onTimetableItemRowClicked)
        }
    }

    /**
     * Lazy, so the intent is read only when first needed. Either coordinate left at the MAGIC_NUM
     * default yields null. For example start(context) with no coordinates gives null, while
     * start(context, 25.0, 121.5) gives a Location at those values. A real coordinate never equals
     * 10000.0, since latitudes and longitudes stay within ±180.
     */
    private val targetLocation by lazy {
        val latitude = intent?.getDoubleExtra(ARG_LATITUDE, MAGIC_NUM) ?: MAGIC_NUM
        val longitude = intent?.getDoubleExtra(ARG_LONGITUDE, MAGIC_NUM) ?: MAGIC_NUM
        if (latitude == MAGIC_NUM || longitude == MAGIC_NUM) {
            null
        } else Location("targetStationLocation").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
    }

    /**
     * Passed to the screen as isVisible, which the screen forwards to the pager as
     * isSupportedColorTheme for the line labels.
     */
    private val locationEnabled = AppEnvironment.isChinese()

    private lateinit var userLocation: MutableState<UserLocation>

    /**
     * RailwayViewModel supplies the station list; the timetable view model is built by its own
     * factory with an ad view factory tied to this activity's lifecycle.
     */
    private val stationViewModel: RailwayViewModel by viewModels()
    private val timetableViewModel: StationTimetableViewModel by viewModels {
        StationTimetableViewModel.StationTimetableViewModelFactory(adViewFactory = BusAdViewFactory(this, lifecycle))
    }

    override fun onResume() {
        super.onResume()
        // Sends a screen-view event on every resume, not only on first creation, tagged with
        // screenId.
        yi13nSendScreenView(Screen.TrainScheduleV2) {
            setSpaceId(screenId)
        }
    }

    /**
     * Chooses in order: the intent's target, then the last known fix held by LocationHelper, then
     * the helper's default location. The three cases stay distinct as Target, Current and Default.
     */
    private fun resolveUserLocation(): UserLocation {
        val target = targetLocation
        val lastLocation = LocationHelper.lastLocation
        return when {
            target != null -> UserLocation.Target(target)
            lastLocation != null -> UserLocation.Current(lastLocation)

            else -> UserLocation.Default(LocationHelper.defaultLocation())
        }
    }

    /**
     * Also serves as the retry action for a failed station list; reset clears the previous result
     * before the new fetch.
     */
    private fun fetchRailwayData() {
        stationViewModel.reset()
        stationViewModel.fetchData(RailType.RAILWAY)
    }

    /**
     * Ads from the previous timetable are released before the next request. The day string and the
     * millisecond time come from one Date, so they never straddle midnight. The width given for
     * ads is the screen width less 32 dp, the same total as the 16 dp horizontal padding around
     * list rows. MAX_ITEMS caps the request at 100.
     */
    private fun fetchTimetable(station: TrainStation) {
        timetableViewModel.releaseAds()
        val currentDate = Date()
        timetableViewModel.getStationTimetableResult(TrainHelper.formatDay(currentDate), station.stationId, currentDate.time, AdConfig.Placement.TrainTimetable, getScreenWidthDp() - 32, MAX_ITEMS)
    }

    /**
     * Opens the detail screen for the tapped train, identified only by its trainId.
     */
    private fun onTimetableItemRowClicked(timetable: TrainTimetable) {
        TrainInfoActivity.start(this, timetable.trainId)
    }

    private val screenId = SpaceId.TrainScheduleV2

    companion object {

        // Sentinel coordinate meaning that no target location was given
        private const val MAGIC_NUM = 10000.0

        /**
         * Omitting the coordinates stores the sentinel in both extras, which targetLocation later
         * reads back as no target.
         */
        fun start(context: Context, latitude: Double = MAGIC_NUM, longitude: Double = MAGIC_NUM) {
            val intent = Intent(context, StationTimetableActivity::class.java).apply {
                putExtra(ARG_LATITUDE, latitude)
                putExtra(ARG_LONGITUDE, longitude)
            }
            context.startActivitySafely(intent)
        }

        private const val ARG_LATITUDE = "latitude"
        private const val ARG_LONGITUDE = "longitude"

        private const val MAX_ITEMS = 100
    }
}

/**
 * Column headers use the same StationTimetableColumn weights as StationTimetableItemRow, so each
 * title sits above its column.
 */
@Composable
fun StationTimetableTitleRow(paddingValues: PaddingValues) {
    Row(modifier = Modifier.padding(paddingValues)) {
        // Header size follows the app's font level through titleTextSize rather than the shared
        // text sizes used by the rows.
        val textSize = titleTextSize(LocalDensity.current, LocalBusTextSizes.current.fontSizeLevel)
        val textStyle = LocalBusTypography.current.body.copy(
            color = LocalBusColors.current.textSecondary,
            fontSize = textSize.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = textSize.lineHeight,
            platformStyle = PlatformTextStyle(includeFontPadding = true),
        )
        val trainNumberColumn = StationTimetableColumn.TRAIN_NUMBER_AND_TYPE
        Text(
            text = stringResource(id = trainNumberColumn.titleRes),
            modifier = Modifier
                .weight(trainNumberColumn.weight)
                .padding(4.dp),
            style = textStyle
        )
        val terminalStationColumn = StationTimetableColumn.TERMINAL_STATION
        Text(
            text = stringResource(id = terminalStationColumn.titleRes),
            modifier = Modifier
                .weight(terminalStationColumn.weight)
                .padding(4.dp),
            style = textStyle
        )
        val departureTimeColumn = StationTimetableColumn.DEPARTURE_TIME
        Text(
            text = stringResource(id = departureTimeColumn.titleRes),
            modifier = Modifier
                .weight(departureTimeColumn.weight)
                .padding(4.dp),
            style = textStyle
        )
    }
}

/**
 * Builds one timetable row. The description is parsed for the line label appended to the train
 * code and for the terminal station. An unknown train type falls back to a placeholder name and
 * the disabled color.
 */
@Composable
fun StationTimetableItemRow(
    timetable: TrainTimetable,
    state: TrainStatus,
    typeMap: ImmutableMap<String, TrainType>,
    isSupportedColorTheme: Boolean,
    paddingValues: PaddingValues,
    onClick: () -> Unit,
) {
    val colors = LocalColorScheme.current
    val colorScheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val codeSuffix = with(TrainHelper) { timetable.parseDescription(
        TrainHelper.getLineLabels(LocalContext.current, isSupportedColorTheme)
    ) }.lineLabel
    // For example, a code of 123 with a parsed label becomes 123 followed by that label; without a
    // label the code is shown as it is.
    val trainCode = if (codeSuffix != null) timetable.code + codeSuffix else timetable.code
    val typeName = TrainHelper.getTypeStringOrDefault(
        typeMap,
        timetable.type,
        { it },
        stringResource(id = R.string.unknown_train_type)
    )
    val terminalStation = with(TrainHelper) { timetable.parseDescription(
        TrainHelper.getLineLabels(context, isSupportedColorTheme)
    ) }.terminalStation
    val departureTime = TrainHelper.formatTime(
        Date(timetable.depTimeMillis),
        stringResource(id = R.string.formatter_time_24h)
    )
    val typeColor = Color(
        TrainHelper.getTypeIntOrDefault(typeMap, timetable.type, LocalBusColors.current.disabled.toArgb())
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable { onClick() }
            .drawWithContent {
                // The state overlay is drawn after the content, so it lies on top of the row's
                // text.
                drawContent()
                drawStateOverlay(state, colors, colorScheme)
            }
            .padding(paddingValues)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's own semantics, so accessibility
                // services read this single sentence with code, type, terminal and departure time.
                contentDescription = context.getString(
                    R.string.railroad_train_info_cont_desc,
                    trainCode,
                    typeName,
                    terminalStation,
                    departureTime
                )
            }
    ) {
        StationTimetableTrainNumberAndType(
            code = trainCode,
            name = typeName,
            color = typeColor,
            weight = StationTimetableColumn.TRAIN_NUMBER_AND_TYPE.weight,
            paddingValues = PaddingValues(horizontal = 4.dp, vertical = 12.dp)
        )
        Text(
            text = terminalStation,
            modifier = Modifier
                .weight(StationTimetableColumn.TERMINAL_STATION.weight)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            style = LocalBusTypography.current.body.copy(
                color = LocalBusColors.current.textPrimary,
                fontSize = LocalBusTextSizes.current.large.fontSize,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = LocalBusTextSizes.current.large.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
        )
        // AutoSizeText lets the time shrink from the large size so it stays on one line within its
        // column weight.
        AutoSizeText(
            text = departureTime,
            modifier = Modifier
                .weight(StationTimetableColumn.DEPARTURE_TIME.weight)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            maxFontSize = LocalBusTextSizes.current.large.fontSize,
            style = LocalBusTypography.current.body.copy(
                color = LocalBusColors.current.textPrimary,
                fontWeight = FontWeight.Normal,
                fontFamily = digitFontFamily,
                textAlign = TextAlign.Center,
                lineHeight = LocalBusTextSizes.current.large.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
            singleLine = true
        )
    }
}

/**
 * The passed check comes first, so a train that has already left is Passed even at nowPosition.
 * With currentTime at 10:00, a 09:50 departure is Passed; a 10:05 departure at nowPosition is
 * Latest; any other later one is Normal. A departure exactly at currentTime is not passed, because
 * the comparison is strict.
 */
private fun getTrainStatus(nowPosition: Int, index: Int, departureTime: Long, currentTime: Long) = when {
    currentTime > departureTime -> TrainStatus.Passed
    index == nowPosition -> TrainStatus.Latest
    else -> TrainStatus.Normal
}

/**
 * Shows two direction tabs; page 0 reads the clockwise list, position and ad, and any other page
 * reads the counterclockwise ones.
 */
@Composable
private fun StationTimetablePager(
    selectedStation: TrainStation?,
    timetable: StationTimetableViewModel.StationTimetable,
    currentEpochTime: Long,
    typeMap: ImmutableMap<String, TrainType>,
    isSupportedColorTheme: Boolean,
    onItemRowClicked: (TrainTimetable) -> Unit,
) {
    // Tab titles come from the station's direction names, with generic clockwise labels when there
    // is no station or no name.
    val tabs = persistentListOf(
        selectedStation?.dir0 ?: stringResource(id = R.string.clockwise),
        selectedStation?.dir1 ?: stringResource(id = R.string.counter_clockwise),
    )
    // The page count is fixed at the two tabs.
    val pagerState = rememberPagerState { tabs.size }
    // Marks the pages that have already scrolled to the current train.
    val loadedArray = remember(selectedStation, timetable, currentEpochTime) { mutableListOf(false, false) }
    Column {
        BusTabLayout(tabStyle = IndicatorStyle.BusStyle, titles = tabs, pagerState = pagerState)
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f, fill = true)
        ) { page ->
            val (timetableList, timetablePosition, timetableAd) = if (page == 0) {
                Triple(timetable.clockwise, timetable.clockwiseNowPosition, timetable.clockwiseAd)
            } else {
                Triple(timetable.counterCW, timetable.counterCWNowPosition, timetable.counterCWAd)
            }
            // An empty direction shows the no-train page instead of an empty list.
            if (timetableList.isEmpty()) {
                StationTimetableEmptyPage()
            } else {
                StationTimetableDataPage(
                    timetableList,
                    timetablePosition,
                    currentEpochTime,
                    typeMap,
                    isSupportedColorTheme,
                    onItemRowClicked,
                    loadedArray[page],
                    { loadedArray[page] = true },
                    timetableAd
                )
            }
        }
    }
}

/**
 * Renders the whole screen from the passed states and reports actions through callbacks; it keeps
 * only the selected station, the picker flag and the reference time.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun StationTimetableScreen(
    isVisible: Boolean,
    location: State<LocationResult?>,
    railwayData: State<Result<RailwayData>?>,
    onRetryRailwayDataClicked: () -> Unit,
    timetableResult: State<Result<StationTimetableViewModel.StationTimetable>?>,
    onSelectedStationChanged: (station: TrainStation) -> Unit,
    onRetryTimetableClicked: (station: TrainStation) -> Unit,
    onItemRowClicked: (TrainTimetable) -> Unit
) {
    val currentLocation = location.value?.location
    // Until a location with coordinates exists, only the loader is shown, outside BusTheme, and
    // none of the state below is remembered yet.
    if (currentLocation == null) {
        StationTimetableLoader()
        return
    }
    // Only a successful location counts as finished, which is what enables the station picker.
    val isLocationFinished = when (location.value) {
        is LocationResult.Failure, is LocationResult.Loading, null -> false
        is LocationResult.Success -> true
    }

    // A failed or missing result yields null here, leaving the groups and stations null too.
    val railwayDataValue = railwayData.value?.getOrNull()
    val stationGroups = railwayDataValue?.regionList
    val stationList = railwayDataValue?.stationList

    // Recomputed whenever the station list or location changes. An empty or missing list gives
    // null, so findNearestStation is never called on an empty list.
    val nearestStation by remember(stationList, currentLocation) {
        mutableStateOf(stationList?.takeIf { it.isNotEmpty() }?.findNearestStation(currentLocation))
    }
    // Keyed like nearestStation, so a new location or station list resets the selection to the
    // nearest station and discards a station the user picked.
    var selectedStation by remember(stationList, currentLocation) { mutableStateOf(nearestStation) }
    var isUserChangedStation by remember { mutableStateOf(false) }

    // The effect restarts only when the selection changes, and rememberUpdatedState lets it call
    // the latest callback without restarting. Each new non-null selection therefore triggers one
    // timetable fetch.
    val currentOnSelectedStationChanged by rememberUpdatedState(onSelectedStationChanged)
    LaunchedEffect(selectedStation) {
        selectedStation?.let { currentOnSelectedStationChanged(it) }
    }

    val typeMap = (railwayDataValue?.typeMap ?: emptyMap()).toImmutableMap()
    // Taken once for the lifetime of this composition, so passed and latest markers do not advance
    // while the screen stays open.
    val currentEpochTime = remember { System.currentTimeMillis() }

    BusTheme {
        Scaffold(
            topBar = {
                StationTimetableAppBar(
                    selectedStation?.name,
                    selectedStation != null && selectedStation == nearestStation,
                    isLocationFinished && !stationList.isNullOrEmpty(),
                    { isUserChangedStation = true }
                )
            }
        ) { padding ->
            Box(modifier = Modifier.padding(padding)) {
                // Checked in order. No station result yet shows the loader. A failed result or no
                // nearest station offers a retry of the station list. Only then is the timetable
                // state consulted, with its own loader and a retry bound to the selected station.
                val railwayDataResult = railwayData.value
                val station = selectedStation
                when {
                    railwayDataResult == null -> StationTimetableLoader()
                    railwayDataResult.isFailure || station == null -> {
                        BusEmptyViewContent(
                            Modifier.fillMaxSize(),
                            R.drawable.img_no_train,
                            stringResource(id = R.string.railroad_station_list_not_found),
                            buttonText = stringResource(id = R.string.try_again),
                            onButtonClick = onRetryRailwayDataClicked
                        )
                    }
                    else -> {
                        val timetableValue = timetableResult.value
                        when {
                            timetableValue == null -> StationTimetableLoader()
                            timetableValue.isFailure -> {
                                BusEmptyViewContent(
                                    Modifier.fillMaxSize(),
                                    R.drawable.img_no_train,
                                    stringResource(id = R.string.railroad_timetable_not_found),
                                    buttonText = stringResource(id = R.string.try_again),
                                    onButtonClick = { onRetryTimetableClicked(station) }
                                )
                            }
                            else -> {
                                StationTimetablePager(
                                    station,
                                    timetableValue.getOrThrow(),
                                    currentEpochTime,
                                    typeMap,
                                    isVisible,
                                    onItemRowClicked
                                )
                            }
                        }
                    }
                }
                // The picker is drawn over the content while the flag is set, and both selecting
                // and dismissing clear it. A selection changes selectedStation, which fetches that
                // station's timetable through the effect above.
                if (isUserChangedStation && stationGroups != null) {
                    StationPickerDialog(
                        stationGroups,
                        onStationSelected = {
                            selectedStation = it
                            isUserChangedStation = false
                        },
                        onDismiss = {
                            isUserChangedStation = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * The train code is limited to one ellipsized line, with the type label below it at least 112 dp
 * wide and 28 dp tall.
 */
@Composable
fun RowScope.StationTimetableTrainNumberAndType(
    code: String,
    name: String,
    color: Color,
    weight: Float,
    paddingValues: PaddingValues
) {
    Column(
        modifier = Modifier
            .weight(weight)
            .padding(paddingValues),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = code,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalBusTypography.current.body.copy(
                color = LocalBusColors.current.textPrimary,
                fontSize = LocalBusTextSizes.current.medium.fontSize,
                textAlign = TextAlign.Center,
                lineHeight = LocalBusTextSizes.current.medium.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
        )
        TrainTypeLabel(
            Modifier
                .sizeIn(minWidth = 112.dp)
                .height(28.dp),
            name,
            color
        )
    }
}

@Composable
fun StationTimetableLoader() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { BusMangoLoader() }
}

/**
 * Shows a header, a divider and a lazy list of rows, each row's status computed from its index
 * against timetablePosition and from currentEpochTime.
 */
@Composable
fun StationTimetableDataPage(
    timetables: ImmutableList<TrainTimetable>,
    timetablePosition: Int,
    currentEpochTime: Long,
    typeMap: ImmutableMap<String, TrainType>,
    isSupportedColorTheme: Boolean,
    onItemRowClicked: (TrainTimetable) -> Unit,
    isLoaded: Boolean,
    onLanded: () -> Unit,
    timetableAd: StationTimetableViewModel.TrainTimetableAd?
) {
    val currentOnLanded by rememberUpdatedState(onLanded)
    Column {
        StationTimetableTitleRow(PaddingValues(horizontal = 16.dp))
        Divider(thickness = 1.dp, color = LocalBusColors.current.divider)
        val state = rememberLazyListState()
        LazyColumn(state = state) {
            val itemPadding = PaddingValues(horizontal = 16.dp)
            // Rows are keyed by trainId, so each trainId must appear only once in a list, as
            // LazyColumn rejects duplicate keys.
            items(timetables.size, key = { timetables[it].trainId }) { index ->
                val timetable = timetables[index]
                StationTimetableItemRow(
                    timetable = timetable,
                    state = getTrainStatus(timetablePosition, index, timetable.depTimeMillis, currentEpochTime),
                    typeMap = typeMap,
                    isSupportedColorTheme = isSupportedColorTheme,
                    paddingValues = itemPadding,
                    onClick = { onItemRowClicked(timetable) }
                )
            }
        }
        // A negative timetablePosition means there is no current train, so the list stays at the
        // top. After the animated scroll, currentOnLanded marks the page loaded; a later run that
        // sees isLoaded true does nothing.
        LaunchedEffect(isLoaded, timetables, timetablePosition, currentEpochTime) {
            // Scroll to the current train only once per page, then report it.
            if (!isLoaded && timetablePosition >= 0) {
                state.animateScrollToItem(timetablePosition)
                currentOnLanded()
            }
        }
    }
}

@Composable
fun StationTimetableEmptyPage() {
    BusEmptyViewContent(
        Modifier.fillMaxSize(),
        R.drawable.img_no_train,
        stringResource(id = R.string.no_train)
    )
}

/**
 * Tap target for the station picker with an unbounded ripple; its text steps down a size at the
 * largest font level through actionTextSize.
 */
@Composable
fun StationPickerAction(onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = 12.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = rememberRipple(bounded = false),
                onClick = onClick
            )
    ) {
        val textSize = actionTextSize(LocalBusTextSizes.current)
        Text(
            text = stringResource(id = R.string.station_select_menu),
            modifier = Modifier
                .wrapContentWidth()
                .padding(end = 4.dp),
            color = LocalBusColors.current.primary,
            fontSize = textSize.fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = textSize.lineHeight
        )
        Icon(
            painter = painterResource(id = IconsR.drawable.ic_arrow_drop_down),
            contentDescription = stringResource(id = R.string.station_select_menu),
            modifier = Modifier
                .width(12.dp)
                .height(12.dp),
            tint = LocalBusColors.current.primary
        )
    }
}

@Composable
private fun StationTimetableAppBar(
    selectedStationName: String?,
    isNearestStation: Boolean,
    isLocationFinished: Boolean,
    onClick: () -> Unit
) {
    // The nearest-station title is used only when the selection equals the computed nearest
    // station; otherwise the title is the station name, or a generic title when no station is
    // selected.
    val title = if (selectedStationName != null && isNearestStation) {
        stringResource(id = R.string.nearest_station, selectedStationName)
    } else {
        selectedStationName ?: stringResource(id = R.string.timetable)
    }
    BusTopAppBar(
        title = title,
        actions = {
            if (isLocationFinished) {
                // The caller enables the picker only after a successful location and a non-empty
                // station list.
                StationPickerAction(onClick = onClick)
            }
        }
    )
}

/**
 * Returns the station at the smallest distance in meters from location. minBy throws on an empty
 * list, so callers must check first, as StationTimetableScreen does.
 */
private fun List<TrainStation>.findNearestStation(location: Location): TrainStation =
    minBy { station ->
        Location("").apply {
            latitude = station.lat
            longitude = station.lon
        }.distanceTo(location)
    }

/**
 * Normal and Large use the medium size; Huge steps down to small, keeping the app bar action
 * compact.
 */
private fun actionTextSize(textSizes: BusTextSizes): BusTextSize =
    when (textSizes.fontSizeLevel) {
        AppSettings.AppFontSize.Normal, AppSettings.AppFontSize.Large -> textSizes.medium
        AppSettings.AppFontSize.Huge -> textSizes.small
    }

/**
 * Fixed sizes per font level through nonScaledSp. The line height stays 20 for all three levels,
 * so at Huge the font size equals the line height.
 */
private fun titleTextSize(density: Density, fontSizeLevel: AppSettings.AppFontSize): BusTextSize =
    when (fontSizeLevel) {
        AppSettings.AppFontSize.Normal -> BusTextSize(nonScaledSp(14, density), nonScaledSp(20, density))
        AppSettings.AppFontSize.Large -> BusTextSize(nonScaledSp(18, density), nonScaledSp(20, density))
        AppSettings.AppFontSize.Huge -> BusTextSize(nonScaledSp(20, density), nonScaledSp(20, density))
    }
