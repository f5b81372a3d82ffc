/*
 * Calls TransitService on the IO dispatcher for train data. It offers a one-shot schedule search,
 * and a polling flow of delay info for a group of train numbers.
 */
package com.quatador.mobile.client.android.abu.bus.railway.repository

import com.quatador.mobile.client.android.abu.bus.model.train.TrainDelayInfo
import com.quatador.mobile.client.android.abu.bus.model.train.TrainSchedule
import app.coroutines.AppDispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import app.network.retrofit.TransitClientProvider
import app.network.retrofit.TransitService
import kotlin.time.Duration.Companion.minutes

class TrainScheduleRepository(
    private val service: TransitService = TransitClientProvider.getTransitService()
) {

    /**
     * 每 2 分钟获取一次列车延误信息
     */
    suspend fun fetchDelayedTrain(trainList: List<String>): Flow<Result<List<TrainDelayInfo>>> {
        return withContext(AppDispatchers.io()) {
            // All train numbers go into one request, e.g. ["1", "2"] becomes "1,2".
            val trainNos = trainList.joinToString(",")
            return@withContext flow {
                // The loop has no exit condition, so polling ends only when collection is
                // cancelled.
                while (true) {
                    val dataResult: Result<List<TrainDelayInfo>> = try {
                        service.getLiveboard(trainNos)!!
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                    emit(dataResult)
                    // The first request is made as soon as collection starts; each later one
                    // follows two minutes after the previous emit.
                    delay(2.minutes)
                }
            }
        }
    }

    /**
     * 列车时刻表
     */
    suspend fun searchTrain(
        fromStationId: String,
        toStationId: String,
        startDatetime: String,
        endDatetime: String,
        limit: Int,
        offset: Int,
        searchOption: String
    ): Result<TrainSchedule> {
        return withContext(AppDispatchers.io()) {
            // Paging (limit, offset) and searchOption are passed to the service unchanged.
            return@withContext service.getTraSchedule(fromStationId, toStationId, startDatetime, endDatetime, limit, offset, searchOption)!!
        }
    }
}
