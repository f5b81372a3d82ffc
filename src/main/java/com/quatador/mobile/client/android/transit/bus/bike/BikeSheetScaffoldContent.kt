/*
 * Shows the map in the bike screen's bottom sheet scaffold as a Compose slot lambda. invoke passes
 * everything captured to BikeMap: the two settings states, the permission and target location
 * states, the map padding, the marker icon factory, the callbacks and the current bike data. Trace
 * markers wrap that call only while a trace is running.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import T0.r_2
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.map.MarkerIcon
import app.model.BikeStation
import app.settings.SettingsHelper
import com.google.android.gms.maps.model.LatLng

/** Main content of the bike screen's bottom sheet scaffold, showing the map. */
class BikeSheetScaffoldContent(
    private val bikeMapDisplayLayer: State<SettingsHelper.BikeMapDisplayLayer>,
    private val bikeStationDisplay: State<SettingsHelper.BikeStationDisplay>,
    private val hasLocationPermission: State<Boolean>,
    private val targetLocation: State<LatLng?>,
    private val mapPadding: Float,
    private val markerIconFor: (BikeStation, Boolean) -> MarkerIcon,
    private val onDismiss: () -> Unit,
    private val onPaddingChanged: (r_2) -> Unit,
    private val bikeData: State<BikeViewModel.BikeData>,
    private val onStationClick: (BikeStation) -> Unit,
) : (PaddingValues, Composer, Int) -> Unit {

    override fun invoke(paddingValues: PaddingValues, composer: Composer, changed: Int) {
        // Under mask 17, only changed 16 with a skipping composer keeps the last map output. For
        // example, changed 17 rebuilds the map even when the composer could skip.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -969212069,
                    changed,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.bike.BikeContent.<anonymous>.<anonymous>.<anonymous> (BikeActivity.kt:375)",
                )
            }
            // Only bikeData is unwrapped here, so this lambda recomposes whenever the bike data
            // changes. The other State objects are passed on unread.
            BikeMap(
                bikeMapDisplayLayer, bikeStationDisplay, hasLocationPermission, targetLocation,
                mapPadding, markerIconFor, onDismiss, onPaddingChanged, bikeData.value, onStationClick, composer, 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
