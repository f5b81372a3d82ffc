/*
 * Scaffold content that applies the scaffold's inner padding to a banner column and fills the
 * column with the timetable body. All constructor values are passed unchanged into a new
 * StationTimetableBodyLambda. State reads, dialog handling and retries therefore all happen in the
 * body, and this class only adds the padding and the banner. A fresh body instance and default
 * BannerOptions are created on every call to renderScaffold.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.ui2.BusBannerColumn
import kotlinx.collections.immutable.ImmutableMap
import app.railway.RailwayData
import options.BannerOptions
import app.train.TrainRegion
import app.train.TrainStation
import app.train.TrainTimetable
import app.train.TrainType

/**
 * Implements Function3<PaddingValues, Composer, Int, Unit>, the shape of a content slot that
 * receives padding; invoke forwards all three arguments.
 */
@Suppress("MagicNumber")
internal class StationTimetableScaffoldLambda(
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
) : Function3<PaddingValues, Composer, Int, Unit> {

    override fun invoke(innerPadding: PaddingValues, composer: Composer, i: Int) {
        renderScaffold(innerPadding, composer, i)
    }

    fun renderScaffold(
        innerPadding: PaddingValues,
        composer: Composer,
        changed: Int
    ) {
        // Modifier.padding(innerPadding) keeps the column inside the area the caller's padding
        // leaves free. The body receives exactly the states and callbacks this class was given.
        BusBannerColumn(
            modifier = Modifier.padding(innerPadding),
            bannerOptions = BannerOptions(),
            content = StationTimetableBodyLambda(
                railwayDataState = railwayDataState,
                onBack = onBack,
                regions = regions,
                selectedStationState = selectedStationState,
                timetableState = timetableState,
                visibleFlagState = visibleFlagState,
                currentTimeMillis = currentTimeMillis,
                trainTypes = trainTypes,
                isHighlighted = isHighlighted,
                onTrainClick = onTrainClick,
                onStationClick = onStationClick
            )
        )
    }
}
