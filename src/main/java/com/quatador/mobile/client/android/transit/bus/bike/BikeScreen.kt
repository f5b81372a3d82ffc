/*
 * The bike screen reads all its data from hoisted State objects and reports every change through
 * callbacks, so the caller owns the data and settings. BikeMap and BikeStationList both show the
 * same BikeData and both call setSelectedStation. Neither keeps the selection itself: the map
 * reads data.selectedStationId and the list reads data.currentPosition. A tap is only highlighted
 * once the caller publishes new BikeData.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.R
import app.bus.style.BusTopAppBar
import app.model.BikeStation
import app.settings.SettingsHelper
import app.ui2.BusMangoLoader
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState

/**
 * Bike sharing screen: the stations on a map and in a list nearest first, how each station is
 * labelled (bikes or free docks) and the map layer; tapping a station selects it on both.
 * Stations start loading when the screen is first shown and again on refresh.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun updateBikeScreen(
    userLocation: MutableState<LatLng>,
    hasLocationPermission: MutableState<Boolean>,
    bikeListData: State<BikeViewModel.BikeData?>,
    isFeatureEnabled: Boolean,
    getIconDescriptor: (BikeStation, Boolean) -> BitmapDescriptor,
    mapDisplayLayerState: State<SettingsHelper.BikeMapDisplayLayer>,
    stationDisplayState: State<SettingsHelper.BikeStationDisplay>,
    onChangeMapDisplay: (SettingsHelper.BikeMapDisplayLayer) -> Unit,
    onChangeStationDisplay: (SettingsHelper.BikeStationDisplay) -> Unit,
    onRefreshTapped: () -> Unit,
    onMapLoaded: (IntSize) -> Unit,
    setSelectedStation: (BikeStation?) -> Unit,
) {
    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onRefreshTapped() }
    // Read once here, so the map, the list and the loader all use the same snapshot in this
    // composition.
    val data = bikeListData.value
    BusTheme {
        Scaffold(topBar = {
            BusTopAppBar(
                title = stringResource(R.string.bike_title),
                actions = {
                    // An icon in the bar's content colour; the string describes it, as in BikeComposables.
                    IconButton(onClick = onRefreshTapped) {
                        Icon(painterResource(R.drawable.ic_refresh_black_24dp), stringResource(R.string.bike_stations_refresh_button))
                    }
                },
            )
        }) { innerPadding ->
            Column(Modifier.padding(innerPadding).fillMaxSize()) {
                // onSizeChanged fires on the first layout and again whenever the map's size
                // changes, not only when the map loads.
                BikeMap(
                    Modifier.fillMaxWidth().weight(1f).onSizeChanged(onMapLoaded),
                    userLocation.value, hasLocationPermission.value, data, mapDisplayLayerState.value,
                    getIconDescriptor, setSelectedStation,
                )
                // The chips wrap onto a further line where the screen is too narrow for all five.
                FlowRow(Modifier.padding(horizontal = 8.dp)) {
                    // One chip per enum entry. The chip whose entry equals the current setting
                    // shows as selected.
                    SettingsHelper.BikeStationDisplay.entries.forEach { display ->
                        FilterChip(
                            selected = stationDisplayState.value == display,
                            onClick = { onChangeStationDisplay(display) },
                            label = { Text(stringResource(display.labelRes, "")) },
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    // The map-layer chips work the same way. Picking one only calls
                    // onChangeMapDisplay, and the map changes type once mapDisplayLayerState
                    // changes.
                    SettingsHelper.BikeMapDisplayLayer.entries.forEach { layer ->
                        FilterChip(
                            selected = mapDisplayLayerState.value == layer,
                            onClick = { onChangeMapDisplay(layer) },
                            label = { Text(stringResource(layer.labelRes)) },
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }
                // Until data arrives, the list area shows a loader. The map is still drawn,
                // without markers.
                if (data == null) {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { BusMangoLoader() }
                } else {
                    // isFeatureEnabled is passed on as useLocalName, which picks the name each
                    // station shows.
                    BikeStationList(Modifier.fillMaxWidth().weight(1f), data, isFeatureEnabled, stationDisplayState.value, setSelectedStation)
                }
            }
        }
    }
}

/**
 * Draws the map and one marker per station. Tapping a marker selects its station, and tapping
 * empty map clears the selection.
 */
@Composable
private fun BikeMap(
    modifier: Modifier,
    userLocation: LatLng,
    showMyLocation: Boolean,
    data: BikeViewModel.BikeData?,
    layer: SettingsHelper.BikeMapDisplayLayer,
    getIconDescriptor: (BikeStation, Boolean) -> BitmapDescriptor,
    setSelectedStation: (BikeStation?) -> Unit,
) {
    // Sets the camera only when the state is first remembered; the effect below follows later
    // fixes.
    val cameraState = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(userLocation, 16f) }
    // Runs again on each new userLocation and moves the camera back to it at zoom 16, which
    // overrides the user's panning.
    LaunchedEffect(userLocation) { cameraState.position = CameraPosition.fromLatLngZoom(userLocation, 16f) }
    // This when covers every layer, so adding a layer fails to compile until it gets a map type
    // here.
    val mapType = when (layer) {
        SettingsHelper.BikeMapDisplayLayer.Normal -> MapType.NORMAL
        SettingsHelper.BikeMapDisplayLayer.Hybrid -> MapType.HYBRID
        SettingsHelper.BikeMapDisplayLayer.Satellite -> MapType.SATELLITE
    }
    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraState,
        properties = MapProperties(mapType = mapType, isMyLocationEnabled = showMyLocation),
        onMapClick = { setSelectedStation(null) },
    ) {
        // The selected station's marker gets zIndex 1, so it draws above markers it overlaps.
        // Returning true from onClick consumes the tap, so the map skips its default marker
        // handling.
        data?.sortedBikeStationList?.forEach { station ->
            val selected = station.id == data.selectedStationId
            Marker(
                state = MarkerState(position = LatLng(station.lat, station.lon)),
                icon = getIconDescriptor(station, selected),
                zIndex = if (selected) 1f else 0f,
                onClick = { setSelectedStation(station); true },
            )
        }
    }
}

/**
 * Lists the stations in sorted order and scrolls to the selected one. Each row shows the name, the
 * distance and a status text chosen by the display setting.
 */
@Composable
private fun BikeStationList(
    modifier: Modifier,
    data: BikeViewModel.BikeData,
    useLocalName: Boolean,
    display: SettingsHelper.BikeStationDisplay,
    setSelectedStation: (BikeStation?) -> Unit,
) {
    val listState = rememberLazyListState()
    // Runs again whenever the selected position changes. A negative position means no selection,
    // so the list stays where it is.
    LaunchedEffect(data.currentPosition) {
        if (data.currentPosition >= 0) listState.animateScrollToItem(data.currentPosition)
    }
    LazyColumn(modifier, state = listState) {
        // Station ids are used as item keys, and Compose requires them to be unique within the
        // list.
        itemsIndexed(data.sortedBikeStationList, key = { _, station -> station.id }) { index, station ->
            val selected = index == data.currentPosition
            // Unselected rows use the divider colour at zero alpha, so every row has a background
            // of the same colour type and only the alpha differs.
            Row(
                Modifier.fillMaxWidth()
                    .background(if (selected) LocalBusColors.current.divider else LocalBusColors.current.divider.copy(alpha = 0f))
                    .clickable { setSelectedStation(station) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(station.getDisplayName(useLocalName), fontWeight = FontWeight.Medium, color = LocalBusColors.current.textPrimary)
                    // A station missing from distanceMap is shown with distance 0.
                    Text(
                        stringResource(R.string.bike_station_distance, data.distanceMap[station.id] ?: 0),
                        color = LocalBusColors.current.textSecondary,
                    )
                }
                // Closed stations show the closed text whatever the display setting. Otherwise
                // Free shows station.free. Any other setting shows station.occupied minus
                // station.eOccupied, then station.eOccupied; for example, occupied 10 and
                // eOccupied 3 show 7 and 3.
                Text(
                    text = if (!station.open) stringResource(R.string.bike_station_closed, "")
                    else if (display == SettingsHelper.BikeStationDisplay.Free) stringResource(R.string.bike_station_free, station.free)
                    else stringResource(R.string.bike_station_info, station.occupied - station.eOccupied, station.eOccupied),
                    color = LocalBusColors.current.textPrimary,
                )
            }
            HorizontalDivider(color = LocalBusColors.current.divider)
        }
    }
}
