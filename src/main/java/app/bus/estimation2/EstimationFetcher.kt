package app.bus.estimation2

import app.coroutines.AppDispatchers
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate
import app.estimation2.EstimationUpdate.UpdateReason
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import app.model.ArrivalStatus
import app.model.Route
import app.model.RouteEstimation
import app.model.Stop
import transit.raw.toDuration
import app.bus.estimation2.RouteEstimationFetcher.FetchResult
import app.bus.estimation2.RouteEstimationFetcher.FetchResult.FailReason

/**
 * Each built flow replaces the groups field, so the latest build resets all shown stops to
 * Loading.
 */
class EstimationFetcher(
    private val fetchEstimationPeriodically: RouteEstimationFetcher = RouteEstimationFetcher(),
) {
    companion object

    // Current estimations of every stop group, replaced on each update
    private var groups: List<List<EstimationUpdate>> = emptyList()

    fun estimationsForRoute(route: Route,
                            timeoutMillis: Long,
                            interval: Long?)
    : Flow<List<List<EstimationUpdate>>> {
        val stopsInGroup = route.toDeferredEstimations()
        return buildEstimationFlow(fetchEstimationPeriodically, stopsInGroup, timeoutMillis, interval)
    }

    fun estimationsForStops(stops: List<List<Stop>>,
                            timeoutMillis: Long,
                            interval: Long?)
    : Flow<List<List<EstimationUpdate>>> {
        return buildEstimationFlow(fetchEstimationPeriodically, stops, timeoutMillis, interval)
    }

    private fun buildEstimationFlow(fetchEstimationPeriodically: RouteEstimationFetcher,
                                    stopsInGroup: List<List<Stop>>,
                                    timeoutMillis: Long,
                                    interval: Long?)
    : Flow<List<List<EstimationUpdate>>> {
        // Stop groups: each group keeps its own stops and current estimations
        val initialGroups: MutableList<MutableList<EstimationUpdate>> = mutableListOf()
        // Pre-compute routeKeys for each group for quicker matching
        val groupRouteKeys: MutableList<HashSet<Int>> = mutableListOf()

        // All initial updates share one start timestamp with elapsed 0, so the first tick gives
        // every stop the same age.
        val startTimeMillis = currentTimeMillis()
        stopsInGroup.forEach { stops ->
            val keys = HashSet<Int>()
            val group = ArrayList<EstimationUpdate>(stops.size)
            stops.forEach { stop ->
                keys.add(stop.routeKey)
                val estimation = Estimation(stop, ArrivalStatus.Loading, null)
                val update = EstimationUpdate(estimation, startTimeMillis,
                        0L, UpdateReason.NewEstimation)
                group.add(update)
            }
            // groupRouteKeys and initialGroups are filled in the same order, so index i of one
            // matches group i of the other.
            groupRouteKeys.add(keys)
            initialGroups.add(group)
        }
        groups = initialGroups

        // Fetch results and ticks are merged into one untyped stream and told apart by runtime
        // type in emit.
        val fetcherFlow: Flow<Any> =
                fetchEstimationPeriodically.estimateStops(stopsInGroup, timeoutMillis)
        val tickerFlow: Flow<Any> = tickFlow(interval)
        val flow: Flow<Any> =
                flowOf(fetcherFlow, tickerFlow).flattenMerge()

        // Upstream collection and the group updates run on AppDispatchers.io because of the flowOn
        // below.
        return object : Flow<List<List<EstimationUpdate>>> {
            override suspend fun collect(collector: FlowCollector<List<List<EstimationUpdate>>>) {
                flow.collect(object : FlowCollector<Any> {
                    override suspend fun emit(value: Any) {
                        val now = currentTimeMillis()
                        // A Long is a tick and a FetchResult is an estimate; any other value
                        // changes nothing and emits nothing.
                        val newGroups: List<List<EstimationUpdate>>? = when (value) {
                            is Long -> {
                                // Tick: refresh elapsedMillis for all groups
                                val updatedGroups: MutableList<MutableList<EstimationUpdate>> =
                                        ArrayList(groups.size)
                                groups.forEach { group ->
                                    val updatedGroup = ArrayList<EstimationUpdate>(group.size)
                                    group.forEach { update ->
                                        val newUpdate = update.copy(elapsedMillis = now - update.timestamp)
                                        updatedGroup.add(newUpdate)
                                    }
                                    updatedGroups.add(updatedGroup)
                                }
                                groups = updatedGroups
                                groups
                            }
                            is FetchResult -> {
                                // Fetch result: update only matching groups/stops
                                val updatedGroups: MutableList<List<EstimationUpdate>> =
                                        ArrayList(groups.size)
                                groups.forEachIndexed { index, group ->
                                    val keys: HashSet<Int> = groupRouteKeys[index]
                                    val stopRouteKey: Int
                                    val routeEstimation: RouteEstimation?
                                    val failReason: FailReason?
                                    when (value) {
                                        is FetchResult.Success -> {
                                            stopRouteKey = value.routeEstimation.routeKey
                                            routeEstimation = value.routeEstimation
                                            failReason = null
                                        }
                                        is FetchResult.Fail -> {
                                            stopRouteKey = value.routeKey
                                            routeEstimation = value.previousEstimation
                                            failReason = value.failReason
                                        }
                                    }
                                    // Groups without this routeKey are reused as the same list
                                    // instances, not copied.
                                    val updated = if (!keys.contains(stopRouteKey)) {
                                        group
                                    } else {
                                        applyStopOutcomes(group, stopRouteKey, routeEstimation, now, failReason)
                                    }
                                    updatedGroups.add(updated)
                                }
                                groups = updatedGroups
                                groups
                            }
                            else -> null
                        }
                        if (newGroups != null) {
                            collector.emit(newGroups)
                        }
                    }
                })
            }
        }.flowOn(AppDispatchers.io)
    }

    private fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * A null interval gives an empty flow, so no ticks occur. Otherwise the first tick comes one
     * interval after start, not at once.
     */
    private fun tickFlow(interval: Long?): Flow<Long> {
        return flow {
            interval
                    ?.let {
                        delay(interval)
                        while (true) {
                            emit(currentTimeMillis())
                            delay(interval)
                        }
                    }
        }
    }

    private fun applyStopOutcomes(group: List<EstimationUpdate>,
                                  stopRouteKey: Int,
                                  routeEstimation: RouteEstimation?,
                                  now: Long,
                                  failReason: FailReason?): List<EstimationUpdate> {
        val updated = ArrayList<EstimationUpdate>(group.size)
        group.forEach { update ->
            val newUpdate = if (update.estimation.stop.routeKey == stopRouteKey) {
                val duration = routeEstimation?.getEstimation(update.estimation.stop.stopId)
                // A failure overrides any duration, including one taken from the previous
                // estimation carried by Fail.
                val arrivalStatus = when {
                    failReason != null -> when (failReason) {
                        FailReason.ServerTimeOut -> ArrivalStatus.ServerTimeout
                        FailReason.ClientTimeOut -> ArrivalStatus.ClientTimeout
                        FailReason.NoNetwork -> ArrivalStatus.NoNetwork
                    }
                    // A duration that does not convert to a status is shown as NotExisted, the
                    // same as a missing one.
                    duration != null -> duration.toDuration()
                            ?: ArrivalStatus.NotExisted
                    else -> ArrivalStatus.NotExisted
                }
                // On failure the old timestamp is kept, so age counts from the last success. A
                // last success at 10_000 and a failure at 25_000 give elapsed 15_000. On success
                // the timestamp becomes now and elapsed resets to 0.
                val elapsedMillis = if (failReason != null)
                    now - update.timestamp else 0L
                val timestamp = if (failReason != null)
                    update.timestamp else now
                update.update(duration, arrivalStatus, elapsedMillis, timestamp,
                        UpdateReason.NewEstimation)
            } else {
                update
            }
            updated.add(newUpdate)
        }
        return updated
    }
}
