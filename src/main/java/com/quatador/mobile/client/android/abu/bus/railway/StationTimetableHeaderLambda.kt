/*
 * Renders the timetable app bar from three inputs: the selected station's name, whether that
 * station is the nearest one, and whether any regions and stations exist. Clicking the bar sets
 * visibleFlagState to true. The body lambda shows its station dialog while its flag of that name
 * is true.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.train.TrainRegion
import app.train.TrainStation

@Suppress("MagicNumber")
internal class StationTimetableHeaderLambda(
    private val hasSelection: Boolean,
    private val regions: List<TrainRegion>?,
    private val stations: List<TrainStation>?,
    private val selectedStationState: MutableState<TrainStation?>,
    private val nearestStationState: MutableState<TrainStation?>,
    private val visibleFlagState: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        renderHeader(composer, i)
    }

    fun renderHeader(composer: Composer, changed: Int) {
        val mutableFlag = getSelectedStation(selectedStationState)
        val stationName = mutableFlag?.stationName
        val nearestStation = getNearestStation(nearestStationState)
        // isNearest is false when hasSelection is false or the nearest station has no id.
        // Otherwise the station ids are compared, so a null selection also gives false.
        val isNearest = if (!hasSelection || nearestStation?.stationId == null) {
            false
        } else {
            nearestStation.stationId == mutableFlag?.stationId
        }
        // hasStops is true only when both lists are non-null and non-empty.
        val hasStops = !regions.isNullOrEmpty() && !stations.isNullOrEmpty()
        showStationTimetableAppBar(
            title = stationName,
            isNearest = isNearest,
            hasStops = hasStops,
            onClick = remember {
                { setVisibleFlag(visibleFlagState) }
            }
        )
    }

    private fun setVisibleFlag(visible: MutableState<Boolean>) {
        setFlag(visible, true)
    }
}
