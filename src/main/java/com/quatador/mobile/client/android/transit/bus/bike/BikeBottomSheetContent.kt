/*
 * Renders the body of the bike bottom sheet as a Compose slot lambda. The scaffold calls invoke
 * with its column scope, and invoke forwards the captured peek height, expanded flag, bike data
 * state and click callback to BikeSheet. It adds trace markers around that call only while a trace
 * is running.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import app.model.BikeStation

/** Sheet content of the bike screen's bottom sheet scaffold. */
class BikeBottomSheetContent(
    private val peekHeight: Float,
    private val expanded: Boolean,
    private val bikeData: State<BikeViewModel.BikeData>,
    private val onStationClick: (BikeStation) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Under mask 17, only a flags value of 16 lets invoke reuse the last output, and only
        // while the composer is skipping. For example, changed 16 can skip, while changed 17
        // always reruns BikeSheet.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -473835663,
                    changed,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.bike.BikeContent.<anonymous>.<anonymous>.<anonymous> (BikeActivity.kt:366)",
                )
            }
            BikeSheet(48.dp, peekHeight, expanded, bikeData, onStationClick, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
