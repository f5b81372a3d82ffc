package app.railway.schedule

import com.quatador.mobile.client.android.abu.bus.railway.repository.TrainScheduleRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import train.search.TrainSearchResult

/**
 * Use case for fetching delayed train information.
 * Fetches delays only when some train departs after the given time; otherwise, or when
 * the fetch fails, the returned Flow emits an empty map.
 */
class FetchDelayedTrainUseCase(
    private val repo: TrainScheduleRepository = TrainScheduleRepository()
) {
    suspend operator fun invoke(
        trains: List<TrainSearchResult>,
        currentTimeMillis: Long
    ): Flow<Map<String, Int>> {
        val hasActualDelayedInTull = trains.any { 
            it.delayedDepartureMillis > currentTimeMillis 
        }
        
        // Skips the network call when no train's delayed departure is after currentTimeMillis.
        if (!hasActualDelayedInTull) {
            return flow { emit(emptyMap()) }
        }
        
        // Sends every train number, not only the ones departing after the given time.
        val delayedTrainNos = trains.map { it.number }
        
        return repo.fetchDelayedTrain(delayedTrainNos)
            .map { result ->
                result.getOrNull()?.let { infos ->
                    val delays = mutableMapOf<String, Int>()
                    for (info in infos) {
                        // Entries without a train number are dropped. A missing delay counts as 0
                        // minutes, and a repeated number keeps the last value.
                        val trainNo = info.trainNo ?: continue
                        val delayMin = info.delayTime ?: 0
                        delays[trainNo] = delayMin
                    }
                    delays.toMap()
                } ?: emptyMap()
            }
    }
}
