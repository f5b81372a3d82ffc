/*
 * Turns the stream of per-bus fetch results into successive snapshots of the tracker list,
 * starting from the given trackers. Each emitted result updates only the trackers with the same
 * bus id. The updated list becomes the base for the next result, so changes accumulate across
 * emissions.
 */
package app.bus.estimation

import app.milavia.TrackerStatus
import app.tracker.ui.TrackerModel
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * This use case is responsible for transforming the bus estimation results to the tracker model.
 */
class TransformBusEstimationUseCase(
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io(),
    private val fetchBusEstimation: FetchBusEstimationUseCase = FetchBusEstimationUseCase(ioDispatcher = ioDispatcher)
) {

    /**
     * Collects the bus estimations from the [fetchBusEstimation] use case and transforms them to
     * the tracker model.
     * @param trackers The list of tracker models to be updated.
     * @param intervalInMilliseconds The interval in milliseconds to fetch the bus estimations.
     */
    fun transformTrackers(
        trackers: List<TrackerModel>,
        intervalInMilliseconds: Long
    ): Flow<List<TrackerModel>> {
        // Replaced after every emission; trackers that a result does not touch carry their
        // previous state forward.
        var copiedTrackers = trackers.toList()
        val trackerBusIds = trackers.map { it.busId }
        val busEstimations =
            fetchBusEstimation.fetchEstimations(trackerBusIds, intervalInMilliseconds)
        return busEstimations.map {
            val newTrackers = copiedTrackers.map { tracker ->
                if (tracker.busId != it.busId) return@map tracker
                // A Failure leaves the tracker as it was.
                when (it) {
                    is BusEstimationResult.Failure -> tracker
                    is BusEstimationResult.Offline -> tracker.copy(trackerAction = TrackerStatus.OFFLINE)
                    is BusEstimationResult.Success -> {
                        val bus = it.bus
                        // The first matching branch wins. With the same routeKey and pathId the
                        // result is null, so the current action is kept. With the same routeKey
                        // but a different pathId and stopId the result is BUS_CHANGED. A different
                        // pathId with the same stopId also gives null.
                        val action = when {
                            bus == null -> TrackerStatus.BUS_EXIT
                            // An empty routeName, including one stored from a bus whose routeName
                            // was null, means no route is known yet, so any present bus counts as
                            // entering.
                            tracker.routeName.isEmpty() -> TrackerStatus.BUS_ENTER
                            tracker.trackerAction == TrackerStatus.START -> TrackerStatus.BUS_ENTER
                            bus.routeKey != tracker.routeKey -> TrackerStatus.BUS_ENTER
                            bus.pathId == tracker.pathId -> null
                            bus.stopId != tracker.stopId -> TrackerStatus.BUS_CHANGED
                            else -> null
                        }
                        when (bus) {
                            // With no bus, only the action changes; the stored route, path and
                            // stop fields are kept.
                            null -> tracker.copy(trackerAction = action ?: tracker.trackerAction)
                            else -> tracker.copy(
                                trackerAction = action ?: tracker.trackerAction,
                                routeName = bus.routeName.orEmpty(),
                                pathName = bus.pathName.orEmpty(),
                                stopName = bus.stopName.orEmpty(),
                                routeKey = bus.routeKey ?: 0,
                                pathId = bus.pathId ?: 0,
                                stopId = bus.stopId ?: 0
                            )
                        }
                    }
                }
            }

            copiedTrackers = newTrackers
            newTrackers
        }
    }
}
