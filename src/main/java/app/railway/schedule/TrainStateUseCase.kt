/*
 * Labels each train search result with a SortOrder: Passed if its delayed departure is before now,
 * Latest for the one closest to the reference time, and Normal otherwise. The work runs on the IO
 * dispatcher, and the result keeps the input order.
 */
package app.railway.schedule

import app.coroutines.AppDispatchers
import app.railway.result.SortOrder
import app.train.TrainSearchOption
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.withContext
import train.search.TrainSearchResult

class TrainStateUseCase {
    suspend fun fetchTrainStates(
        trainSearchResults: List<TrainSearchResult>,
        trainSearchOption: TrainSearchOption,
        refTimeMillis: Long,
        timeNowMillis: Long
    ): ImmutableList<TrainScheduleResultViewModel.TrainTab.TrainData> {
        // Returns early on empty input, since minBy throws on an empty sequence.
        if (trainSearchResults.isEmpty()) return persistentListOf()
        return withContext(AppDispatchers.io) {
            // Index of the not yet departed train closest to the reference time
            val minDistanceIndex =
                trainSearchResults.withIndex().minBy { (_, trainSearchResult) ->
                    if (trainSearchResult.delayedDepartureMillis >= timeNowMillis) {
                        when (trainSearchOption) {
                            TrainSearchOption.Departure -> trainSearchResult.delayedDepartureMillis - refTimeMillis
                            TrainSearchOption.Arrival -> refTimeMillis - trainSearchResult.delayedArrivalMillis
                        }.takeIf { it >= 0 } ?: Long.MAX_VALUE
                    } else {
                        Long.MAX_VALUE
                    }
                }.index
            buildList(trainSearchResults.size) {
                for ((i, trainSearchResult) in trainSearchResults.withIndex()) {
                    val sortOrder = when {
                        trainSearchResult.delayedDepartureMillis < timeNowMillis -> SortOrder.Passed
                        // If every train scores MAX, minBy returns index 0, and that train becomes
                        // Latest only if it has not yet departed.
                        i == minDistanceIndex -> SortOrder.Latest
                        else -> SortOrder.Normal
                    }
                    add(TrainScheduleResultViewModel.TrainTab.TrainData(trainSearchResult, sortOrder))
                }
            }.toImmutableList()
        }
    }
}
