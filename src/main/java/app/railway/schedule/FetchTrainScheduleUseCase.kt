/*
 * Requests one page of a train schedule search from TrainScheduleRepository. The call runs on the
 * dispatcher returned by AppDispatchers.io(), and the repository's Result comes back unchanged.
 */
package app.railway.schedule

import app.coroutines.AppDispatchers
import com.quatador.mobile.client.android.abu.bus.model.train.TrainSchedule
import com.quatador.mobile.client.android.abu.bus.railway.repository.TrainScheduleRepository
import kotlinx.coroutines.withContext

class FetchTrainScheduleUseCase(
    private val repo: TrainScheduleRepository = TrainScheduleRepository()
) {
    suspend fun fetch(
        fromStationId: String,
        toStationId: String,
        startDatetime: String,
        endDatetime: String,
        limit: Int = 500,
        offset: Int = 0,
        searchOption: String
    ): Result<TrainSchedule> = withContext(AppDispatchers.io()) {
        // Callers page through results by offset, and limit defaults to 500 rows per request. A
        // failure reported by the repository arrives as a failed Result.
        repo.searchTrain(
            fromStationId = fromStationId,
            toStationId = toStationId,
            startDatetime = startDatetime,
            endDatetime = endDatetime,
            limit = limit,
            offset = offset,
            searchOption = searchOption
        )
    }
}
