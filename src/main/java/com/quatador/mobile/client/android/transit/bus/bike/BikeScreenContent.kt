/*
 * Builds the bike screen's top app bar as a Compose slot lambda. invoke reads the current map
 * layer and station display settings from their State holders and passes them, with the two
 * selection callbacks, to BikeTopAppBar.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.settings.SettingsHelper

/** Top app bar content of the bike screen. */
class BikeScreenContent(
    private val bikeMapDisplayLayer: State<SettingsHelper.BikeMapDisplayLayer>,
    private val bikeStationDisplay: State<SettingsHelper.BikeStationDisplay>,
    private val onBikeMapDisplayLayerSelected: (SettingsHelper.BikeMapDisplayLayer) -> Unit,
    private val onBikeStationDisplaySelected: (SettingsHelper.BikeStationDisplay) -> Unit,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Under mask 3, only a changed value of 2 with a skipping composer keeps the previous bar.
        // For example, changed 3 makes the bar be rebuilt even when nothing else differs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1363783765,
                    changed,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.bike.BikeScreen.<anonymous>.<anonymous> (BikeActivity.kt:298)",
                )
            }
            // Reading both values here, rather than passing the State objects on, makes this
            // lambda recompose whenever either setting changes.
            BikeTopAppBar(
                bikeMapDisplayLayer.value, bikeStationDisplay.value,
                onBikeMapDisplayLayerSelected, onBikeStationDisplaySelected, composer, 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
