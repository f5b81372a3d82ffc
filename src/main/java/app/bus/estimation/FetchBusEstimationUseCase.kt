/*
 * Polls the repository for every requested bus on a fixed interval and emits each bus's result
 * into one flow that runs until its collector cancels it. Each round fetches every id and caches
 * the latest successful result per id. When a fetch throws, the cached result is re-emitted in
 * place of a Failure.
 */
package app.bus.estimation

import android.util.ArrayMap
import bus.BusRepository
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext

class FetchBusEstimationUseCase(
    private val busRepository: BusRepository = BusRepository(),
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io()
) {

    fun fetchEstimations(
        busIds: List<String>,
        intervalInMilliseconds: Long
    ): Flow<BusEstimationResult> = channelFlow {

        // Copy of the input ids
        val safeBusIds = busIds.toList()
        // Last successful result per bus id, kept for the flow's lifetime and read when a later
        // fetch throws.
        val cacheBusUpdates: ArrayMap<String, BusEstimationResult> = ArrayMap()

        while (true) {
            withContext(ioDispatcher) {
                // coroutineScope returns only after its async child completes, so each bus is
                // fetched and its result sent before the next id's fetch starts.
                val allBusEstimations = safeBusIds.map { busId ->
                    coroutineScope {
                        async(CoroutineName("BusEstimationFetcher-$busId")) {
                            try {
                                Result.success(busRepository.fetchBus(busId))
                            } catch (e: Exception) {
                                Result.failure(e)
                            }.let {
                                val error = it.exceptionOrNull()
                                if (error == null) {
                                    val success = it.getOrThrow()
                                    cacheBusUpdates[busId] = success
                                    this@channelFlow.send(success)
                                } else {
                                    // Fall back to the last known result for this bus
                                    val previousSuccess = cacheBusUpdates[busId]
                                    // For example, if bus A succeeded last round and throws now,
                                    // the old Success for A is emitted again; a Failure appears
                                    // only while A has never succeeded.
                                    if (previousSuccess != null) {
                                        this@channelFlow.send(previousSuccess)
                                    } else {
                                        this@channelFlow.send(BusEstimationResult.Failure(error, busId))
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    allBusEstimations.awaitAll()
                } catch (e: Exception) {
                    return@withContext
                }
                // The wait starts after the whole round ends, so rounds are spaced by the time
                // spent fetching plus the interval.
                delay(intervalInMilliseconds)
            }

        }
    }

}
