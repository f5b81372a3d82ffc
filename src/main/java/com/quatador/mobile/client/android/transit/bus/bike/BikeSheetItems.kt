/*
 * Draws one row of the bike sheet's lazy station list. The list calls invoke with an item index,
 * and invoke takes that station from the sorted list in the captured BikeData. The row is marked
 * selected when the station's id equals selectedStationId, and a divider is added after every row
 * but the last.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import S.P_2
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.model.BikeStation

/** One row of the station list in the bike sheet, followed by a divider unless it is the last one. */
class BikeSheetItems(
    private val bikeData: BikeViewModel.BikeData,
    private val isEnabled: Boolean,
    private val onStationClick: (BikeStation) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope, index: Int, composer: Composer, changed: Int,
    ) {
        var dirty = changed
        // The index's status lives in the bits under mask 48. If the caller left them empty, the
        // composer compares the index and sets 32 when it changed or 16 when it did not.
        if ((dirty and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // For example, changed 128 with the same index becomes 144 and may skip. A new index gives
        // 160, and 160 and 145 is 128, so the row is drawn again.
        if ((dirty and 145) == 144 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -235188921,
                    dirty,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.bike.BikeSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BikeActivity.kt:632)",
                )
            }
            // This throws if the index is outside the list or the element is not a BikeStation.
            val bikeStation = bikeData.sortedBikeStationList[index] as BikeStation
            BikeStationItemRow(
                isEnabled, bikeStation, bikeStation.id == bikeData.selectedStationId, bikeData.distanceMap,
                onStationClick, composer, 0,
            )
            if (index != bikeData.sortedBikeStationList.lastIndex) {
                P_2.a(null, 1.dp, Color(4292927712L), composer, 432, 1)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
