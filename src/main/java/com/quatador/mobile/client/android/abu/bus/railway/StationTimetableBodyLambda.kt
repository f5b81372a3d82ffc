/*
 * Renders the station timetable screen body from two result states: the railway data and the
 * selected station's timetable. A null railway result shows the loader. A failed one shows an
 * empty view whose retry calls onBack. Otherwise the station dialog may be drawn on top, and the
 * timetable result picks between the loader, the pager and a retry view. The dialog and the retry
 * path both work through selectedStationState, and closing the dialog writes visibleFlagState, so
 * the caller owns both states and changes to them drive recomposition.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import railway.ui.StationDialog
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableList
import app.railway.RailwayData
import app.train.TrainRegion
import app.train.TrainStation
import app.train.TrainTimetable
import app.train.TrainType
import app.railway2.TrainInfoEmptyView

/**
 * Implements Function2<Composer, Int, Unit> so an instance can be passed as composable content;
 * invoke forwards both arguments to renderBody.
 */
@Suppress("MagicNumber")
internal class StationTimetableBodyLambda(
    private val railwayDataState: State<Result<RailwayData>?>,
    private val onBack: () -> Unit,
    private val regions: List<TrainRegion>?,
    private val selectedStationState: MutableState<TrainStation?>,
    private val timetableState: State<Result<StationTimetableViewModel.StationTimetable>?>,
    private val visibleFlagState: MutableState<Boolean>,
    private val currentTimeMillis: Long,
    private val trainTypes: ImmutableMap<String, TrainType>,
    private val isHighlighted: Boolean,
    private val onTrainClick: (TrainTimetable) -> Unit,
    private val onStationClick: (TrainStation) -> Unit
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        renderBody(composer, i)
    }

    fun renderBody(composer: Composer, changed: Int) {
        val result = railwayDataState.value
        if (result == null) {
            StationTimetableLoader()
        } else if (result.isFailure) {
            TrainInfoEmptyView(onRetry = onBack)
        } else {
            // Dialog visibility comes from visibleFlagState. While it is true, regions must be
            // non-null, or an IllegalArgumentException is thrown during composition.
            if (getFlag(visibleFlagState)) {
                val regionList = (regions
                    ?: throw IllegalArgumentException("Required value was null.")).toImmutableList()
                val safeStation = getSelectedStation(selectedStationState)
                StationDialog(
                    regions = regionList,
                    selectedStation = safeStation,
                    onStationChanged = { station ->
                        selectStationAndClose(
                            selectedStationState = selectedStationState,
                            visibleFlagState = visibleFlagState,
                            station = station
                        )
                    }
                )
            }
            // The timetable result is checked only after the railway data has loaded successfully.
            // Null here means the timetable is still pending, so the loader is shown again.
            val stationResult = timetableState.value
            if (stationResult == null) {
                StationTimetableLoader()
            } else {
                // A success that holds a null timetable renders nothing in this branch.
                if (stationResult.isSuccess) {
                    val safeTimetable = stationResult.getOrNull()
                    if (safeTimetable != null) {
                        val selectedStation = getSelectedStation(selectedStationState)
                        val timetable = safeTimetable
                        showStationTimetablePager(
                            selectedStation,
                            timetable,
                            currentTimeMillis,
                            trainTypes,
                            isHighlighted,
                            onTrainClick
                        )
                    }
                }
                // On failure, the retry hands the currently selected station to onStationClick
                // again.
                val failure = stationResult.exceptionOrNull()
                if (failure != null) {
                    TrainInfoEmptyView(onRetry = { invokeSelectedStation(
                        onStationClick = onStationClick,
                        selectedStationState = selectedStationState
                    ) })
                }
            }
        }
    }

    /**
     * Applies a choice made in the dialog. A null station keeps the previous selection, but the
     * dialog is closed in both cases because the flag is always reset.
     */
    private fun selectStationAndClose(
        selectedStationState: MutableState<TrainStation?>,
        visibleFlagState: MutableState<Boolean>,
        station: TrainStation?
    ) {
        if (station != null) {
            setSelectedStation(selectedStationState, station)
        }
        setFlag(visibleFlagState, false)
    }

    /**
     * Retry does nothing while no station is selected.
     */
    private fun invokeSelectedStation(
        onStationClick: (TrainStation) -> Unit,
        selectedStationState: MutableState<TrainStation?>
    ) {
        val selectedStation = getSelectedStation(selectedStationState)
        if (selectedStation != null) {
            onStationClick(selectedStation)
        }
    }
}
