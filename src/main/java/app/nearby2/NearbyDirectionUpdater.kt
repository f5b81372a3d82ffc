/*
 * Keeps a LiveData of nearby directions and refreshes each stop item's wait time, text and colour
 * from a periodic estimation flow. `begin` cancels any running update and publishes the given
 * directions. It then pulls out the stops of each direction, dropping headers, and starts the
 * flow. Collection runs in a coroutine built from the caller's context. `EstimationCollector`
 * merges every emission into the current value by position and republishes it tagged as a tick.
 * `cancelUpdate` stops that collection, and `begin` calls it first so that only one collector
 * feeds the LiveData.
 */
package app.nearby2

import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.bus.estimation2.EstimationFetcher
import app.collections.toItemList
import kotlinx.coroutines.launch
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate
import app.estimation2.getStatusColor
import app.model.Stop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.coroutineContext

class NearbyDirectionUpdater(
    private val estimationTextResolver: (Estimation, Boolean) -> String,
    private val useMinutes: Boolean,
    private val fetchStopEstimationPeriodicallyUseCase: EstimationFetcher = EstimationFetcher()
) {

    private val estimationsLiveData = MutableLiveData<NearbyViewModel.NearbyState.Directions>()
    val estimations: LiveData<NearbyViewModel.NearbyState.Directions> = estimationsLiveData

    /**
     * Assigned only in `begin`, so it must not be read before the first call.
     */
    private lateinit var estimationFlow: Flow<List<List<EstimationUpdate>>>
    private var updateJob: Job? = null

    /**
     * `override` is a timeout in seconds. For example, 30 becomes a 30000 ms timeout, polled every
     * 1000 ms.
     */
    suspend fun begin(directions: NearbyViewModel.NearbyState.Directions, override: Int) {
        cancelUpdate()
        estimationsLiveData.value = directions
        val stopList: List<List<Stop>> = estimationsLiveData.value?.payload?.map { listOfDirection ->
            listOfDirection.mapNotNull {
                when (it) {
                    is NearbyViewModel.NearbyState.Directions.DirectionItem.Header -> null
                    is NearbyViewModel.NearbyState.Directions.DirectionItem.StopInfo -> it.stop
                }
            }
        } ?: emptyList()

        estimationFlow = fetchStopEstimationPeriodicallyUseCase.estimationsForStops(
            stops = stopList,
            timeoutMillis = override * 1000L,
            interval = 1000L
        )

        // The new scope carries the caller's Job, so the launched collector is a child of the
        // caller and stops when the caller is cancelled.
        updateJob = CoroutineScope(coroutineContext).launch {
            estimationFlow.collect(EstimationCollector())
        }
    }

    /**
     * Only a job that is still active is cancelled. A finished job, or no job at all, is left
     * alone.
     */
    fun cancelUpdate() {
        if (updateJob != null && updateJob?.isActive == true) {
            updateJob?.cancel()
        }
    }

    private inner class EstimationCollector : FlowCollector<List<List<EstimationUpdate>>> {
        override suspend fun emit(value: List<List<EstimationUpdate>>) {
            // An emission that arrives before any directions are published is dropped.
            val currentInfo = estimationsLiveData.value ?: return
            val finalPayload = currentInfo.payload.mapIndexed { indexOfDirection, listOfDirection ->
                // Estimations only cover stop items, so they are indexed apart from headers
                var j = 0
                // The counter `j` advances only when a stop item takes an update. For [Header, A,
                // B] with updates [u0, u1], the header stays as it is with j at 0, A gets u0 and B
                // gets u1. Stops beyond the end of the update list keep their earlier values.
                val newItems = listOfDirection.map { item ->
                    val matchingItem = value.getOrNull(indexOfDirection)?.getOrNull(j)
                    if (matchingItem != null && item is NearbyViewModel.NearbyState.Directions.DirectionItem.StopInfo) {
                        j++
                        item.copy(
                            waitMillis = matchingItem.elapsedMillis,
                            displayText = estimationTextResolver(matchingItem.estimation, useMinutes),
                            backgroundRes = matchingItem.estimation.getStatusColor()
                        )
                    } else {
                        item
                    }
                }
                newItems.toItemList()
            }
            estimationsLiveData.value = currentInfo.copy(
                payload = finalPayload.toItemList(),
                updateReason = EstimationUpdate.UpdateReason.Tick
            )
        }
    }
}
