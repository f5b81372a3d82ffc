/*
 * Lets the user choose an origin, a destination and a departure time, then fetches transit
 * directions through the view model. The view model holds the places, the route results, loading
 * and error state, and the transit options. The activity keeps the departure time and dialog
 * visibility as Compose state and reads the options back from the view model each time it fetches.
 * A tapped step opens its single bus route, a chooser for several routes, or the map. Each
 * onResume sends a screen view and pushes a fresh location to the view model.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.location.LocationHelper
import app.map.PlaceActionListener
import app.model.MapFeature
import app.model.Stop
import app.place.SelectedPlace
import app.settings.AppEnvironment
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import bus.theme.BusTheme
import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import directions.ui.DialogState
import directions.ui.DirectionOptionResult
import directions.ui.DirectionResult
import directions.ui.DirectionScreenHeader
import directions.ui.DirectionsOptionDialog
import directions.ui.buildDatePicker
import directions.ui.buildTimePicker
import directions.ui.formatStepSummaryText
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.launch
import maps.MapElement
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Route planning: origin and destination places, a departure time and transit options; the
 * directions service answers with routes whose steps open on the map or as bus routes.
 */
class DirectionsActivity : BaseActivity() {

    private val viewModel: DirectionsViewModel by viewModels { DirectionsViewModel.ViewModelFactory() }
    private val spaceId = SpaceId.RoutePlanning
    /**
     * The departure starts at creation time and is not saved, so it resets to the current time
     * whenever the activity is recreated.
     */
    private val departure = mutableLongStateOf(System.currentTimeMillis())
    /**
     * Only RouteSelect shows a dialog; Idle and Dismissed both show none.
     */
    private val dialogState = mutableStateOf<DialogState>(DialogState.Idle)
    private val optionsShown = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stop extra may be absent, in which case restorePlaces receives null. The String-only
        // getParcelableExtra overload is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        viewModel.restorePlaces(intent.getParcelableExtra(EXTRA_STOP))
        setContent {
            BusTheme {
                DirectionsScreen()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.RoutePlanning) { setSpaceId(spaceId) }
        // The lookup runs on every resume in a coroutine bound to the lifecycle, so it is
        // cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            viewModel.onLocationChanged(LocationHelper.getLocation(false, "directions", applicationContext).getLocation())
        }
    }

    @Composable
    private fun DirectionsScreen() {
        val uiState by viewModel.uiState.collectAsState()
        val srcPlace by viewModel.srcPlace.collectAsState()
        val dstPlace by viewModel.dstPlace.collectAsState()
        Scaffold { innerPadding ->
            Column(Modifier.padding(innerPadding)) {
                // Each place field logs through placeEvents with its side as a prefix, and
                // clearing a place (null) resets it to the current location.
                DirectionScreenHeader(
                    srcPlace, dstPlace, placeEvents("origin"), placeEvents("destination"),
                    departure.longValue, spaceId, uiState.route.isNotEmpty(),
                    onFetchNavigationClick = { fetchRoutes(srcPlace, dstPlace) },
                    onShareClick = { shareRoutes(uiState.route) },
                    showDateSelectDialog = ::pickDate,
                    showTimeSelectDialog = ::pickTime,
                    showOptionDialog = { optionsShown.value = true },
                    requestSwapSrcAndDst = viewModel::swapPlaces,
                    requestUpdateSrcPlace = { viewModel.setSrcPlace(it ?: SelectedPlace.CurrentLocation) },
                    requestUpdateDstPlace = { viewModel.setDstPlace(it ?: SelectedPlace.CurrentLocation) },
                )
                Box(Modifier.fillMaxSize()) {
                    // The lambda's second argument is compared with each step's items list. A
                    // matching step with one route opens that route, a step with several routes
                    // opens the chooser, and no match falls back to the map.
                    DirectionResult(uiState.route, ::openMap) { elements, routes ->
                        val step = uiState.route.flatMap { it.steps }.firstOrNull { it.items == routes }
                        if (step != null && step.routes.size == 1) {
                            openRoute(step.routes.first())
                        } else if (step != null) {
                            dialogState.value = DialogState.RouteSelect(step.routes, step.items)
                        } else {
                            openMap(elements)
                        }
                    }
                    // The spinner overlays the results box only while loading is true.
                    if (uiState.loading) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                }
            }
        }
        // Dismissing the dialog only clears the error, while OK clears it and, for a retryable
        // error, fetches again with the current places.
        uiState.error?.let { error ->
            AlertDialog(
                onDismissRequest = viewModel::clearError,
                title = { Text(stringResource(error.defaultMessageRes)) },
                text = { Text(stringResource(error.messageRes)) },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.clearError()
                        if (error.isRetryable) fetchRoutes(srcPlace, dstPlace)
                    }) { Text(stringResource(android.R.string.ok)) }
                },
            )
        }
        (dialogState.value as? DialogState.RouteSelect)?.let { select ->
            AlertDialog(
                onDismissRequest = { dialogState.value = DialogState.Dismissed },
                text = {
                    Column {
                        // Label i opens routes[i], so items and routes must line up in order and
                        // length.
                        select.items.forEachIndexed { index, label ->
                            TextButton(onClick = {
                                dialogState.value = DialogState.Dismissed
                                openRoute(select.routes[index])
                            }) { Text(label) }
                        }
                    }
                },
                confirmButton = {},
            )
        }
        if (optionsShown.value) {
            // A null result means cancel: the dialog closes and no preference is saved.
            DirectionsOptionDialog(currentOptions()) { result ->
                optionsShown.value = false
                result?.let { viewModel.savePreferences(it.transitBus, it.transitMetro, it.transitTrain, it.routeType) }
            }
        }
    }

    /**
     * For example, side "origin" with a clear sends the action "origin_clear".
     */
    private fun placeEvents(side: String) = object : PlaceActionListener {
        override fun onPlaceChanged() = send("map")
        override fun onPlaceCleared() = send("clear")
        override fun onPlaceSwapped() = send("swap")
        override fun onPlaceRequested() = send("search")

        private fun send(action: String) {
            yi13nSend("route_planning_place") {
                setSpaceId(spaceId)
                extras { put(app.analytics2.EventParam.ACTION, "${side}_$action") }
            }
        }
    }

    /**
     * These positional values fill DirectionOptionResult's fields in order; fetchRoutes reads them
     * back as transitBus, transitMetro, transitTrain and routeType.
     */
    private fun currentOptions() = DirectionOptionResult(
        viewModel.isAvoidTolls(true),
        viewModel.isAvoidHighways(true),
        viewModel.isAvoidFerries(true),
        viewModel.getPreferenceValue(0),
    )

    private fun fetchRoutes(src: SelectedPlace, dst: SelectedPlace) {
        val options = currentOptions()
        // For example, bus and train on with metro off gives "bus|train", and all three off give
        // an empty string.
        val modes = listOfNotNull(
            "bus".takeIf { options.transitBus },
            "subway".takeIf { options.transitMetro },
            "train".takeIf { options.transitTrain },
        ).joinToString("|")
        // A routeType of 1 asks for fewer transfers and 2 asks for less walking; any other value
        // sends no preference.
        val preference = when (options.routeType) {
            1 -> TransitRoutingPreference.FEWER_TRANSFERS
            2 -> TransitRoutingPreference.LESS_WALKING
            else -> null
        }
        // The key comes from the "maps.api.key" system property and is empty when unset. The
        // language is "zh-TW" for a Chinese app environment and "en" otherwise, and the departure
        // millis are passed as placeBy.
        viewModel.fetchNavigation(
            origin = viewModel.formatPlaceLabel(src.resolvePlaceData()),
            destination = viewModel.formatPlaceLabel(dst.resolvePlaceData()),
            key = System.getProperty("maps.api.key").orEmpty(),
            androidCert = "",
            packageName = packageName,
            mode = TravelMode.TRANSIT,
            transitMode = modes,
            language = if (AppEnvironment.isChinese()) "zh-TW" else "en",
            placeBy = departure.longValue,
            squadOfTransit = preference,
            srcPlaceText = src.displayText,
            dstPlaceText = dst.displayText,
            context = this,
        )
    }

    private fun pickDate() {
        // The selection is read in a UTC calendar to take its year, month and day, which are then
        // set on a local calendar holding the current departure. The time of day is kept: a
        // departure at 08:30 on the 1st with the 5th picked becomes 08:30 on the 5th.
        val picker = buildDatePicker(Calendar.getInstance().apply { timeInMillis = departure.longValue })
        picker.addOnPositiveButtonClickListener { utcDay ->
            val chosen = Calendar.getInstance().apply { timeInMillis = departure.longValue }
            val day = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcDay }
            chosen.set(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            departure.longValue = chosen.timeInMillis
        }
        picker.show(supportFragmentManager, "directions_date")
    }

    private fun pickTime() {
        val picker = buildTimePicker()
        // Only hour and minute are replaced; the date, seconds and milliseconds carry over from
        // the previous departure.
        picker.addOnPositiveButtonClickListener {
            departure.longValue = Calendar.getInstance().apply {
                timeInMillis = departure.longValue
                set(Calendar.HOUR_OF_DAY, picker.hour)
                set(Calendar.MINUTE, picker.minute)
            }.timeInMillis
        }
        picker.show(supportFragmentManager, "directions_time")
    }

    private fun openMap(elements: ImmutableList<MapElement>) {
        // Markers keep their type and coordinates, passed longitude first. Polylines use type 0
        // with their encoded path, or an empty string when it is missing.
        val features = ArrayList(elements.map { element ->
            when (element) {
                is MapElement.Marker -> MapFeature(element.title, element.type, element.lng, element.lat)
                is MapElement.Polyline -> MapFeature(element.title, 0, element.encodedPolyline.orEmpty())
            }
        })
        startActivity(Intent(this, DirectionsMapActivity::class.java).putExtras(DirectionsMapActivity.createBundle(features)))
    }

    private fun openRoute(route: app.model.Route) {
        RouteActivityV2.start(this, route.routeKey, route.routeName)
    }

    private fun shareRoutes(routes: List<DirectionsViewModel.DirectionRoute>) {
        // Each route becomes its time range, start address, one summary line per step and end
        // address, and routes are separated by a blank line.
        val text = routes.joinToString("\n\n") { route ->
            (listOf(route.timeRange(), route.startAddress) + route.steps.map { it.formatStepSummaryText(this) } + route.endAddress)
                .joinToString("\n")
        }
        // The chooser has no title and sends the whole text as plain text.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    companion object {
        private const val EXTRA_STOP = "bundle_key_stop"

        /**
         * Both formats capture the default locale when the companion is initialised, so a later
         * locale change does not affect them.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd EEE", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * Opens route planning with the stop as the destination.
         */
        fun start(activity: Activity, stop: Stop?) {
            // A null stop still puts the key, so onCreate reads it back as null.
            activity.startActivity(Intent(activity, DirectionsActivity::class.java).putExtra(EXTRA_STOP, stop))
        }
    }
}
