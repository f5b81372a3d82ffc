/*
 * Lays out the bike screen body inside the scaffold's inner padding. invoke first works out
 * whether the padding changed, then hands a padding modifier, every captured state, the loading
 * flag, the marker icon factory and the callbacks to BikeContent. The states stay wrapped in State
 * when passed on. isLoading is a plain value that is fixed when this object is built, so a new
 * loading status needs a new instance.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import T0.r_2
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import app.map.MarkerIcon
import app.model.BikeStation
import app.settings.SettingsHelper
import com.google.android.gms.maps.model.LatLng

/** Body of the bike screen, laid out inside the scaffold's inner padding. */
class BikeScreenPaddingContent(
    private val userLocation: State<LatLng?>,
    private val hasLocationPermission: State<Boolean>,
    private val bikeData: State<BikeViewModel.BikeData>,
    private val isLoading: Boolean,
    private val markerIconFor: (BikeStation, Boolean) -> MarkerIcon,
    private val bikeMapDisplayLayer: State<SettingsHelper.BikeMapDisplayLayer>,
    private val bikeStationDisplay: State<SettingsHelper.BikeStationDisplay>,
    private val onDismiss: () -> Unit,
    private val onPaddingChanged: (r_2) -> Unit,
    private val onStationClick: (BikeStation) -> Unit,
) : (PaddingValues, Composer, Int) -> Unit {

    override fun invoke(innerPadding: PaddingValues, composer: Composer, changed: Int) {
        var dirty = changed
        // If the caller left the padding's bits under mask 6 empty, the composer compares
        // innerPadding with its last value. It adds 4 when the padding changed and 2 when it did
        // not.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(innerPadding)) 4 else 2
        }
        // For example, changed 16 with equal padding becomes 18, which matches, so the body may
        // skip. A new padding gives 20, and 20 and 19 is 16, so BikeContent runs again.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -420569686,
                    dirty,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.bike.BikeScreen.<anonymous>.<anonymous> (BikeActivity.kt:306)",
                )
            }
            BikeContent(
                Modifier.padding(innerPadding), userLocation,
                hasLocationPermission, bikeData,
                isLoading, markerIconFor,
                bikeMapDisplayLayer, bikeStationDisplay,
                onDismiss, onPaddingChanged,
                onStationClick, composer, 0,
                0, 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
