package app.bus.estimation2

import android.util.SparseArray
import app.bus.api.NetworkStatus
import app.bus.estimation.RouteEstimationApi
import app.coroutines.AppDispatchers
import app.estimation.EstimationNotifier
import app.model.RouteEstimation
import app.model.Stop
import app.report.ErrorReporter
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * Polls estimations for a set of route keys and emits one FetchResult per route in each round. The
 * timeout is the number of polling rounds, so the default Int.MAX_VALUE keeps polling until the
 * collector cancels.
 */
class RouteEstimationFetcher(
    private val fetcher: RouteEstimationApi = RouteEstimationApi(),
    private val connectivity: NetworkStatus = NetworkStatus.create(),
    private val timeout: Int = Int.MAX_VALUE,
) {

    companion object {}

    /**
     * The outcome of one route's fetch in one round. Fail carries the last successful estimation,
     * if any, so callers can still show it.
     */
    sealed class FetchResult {
        data class Success(val routeEstimation: RouteEstimation) : FetchResult()
        data class Fail(
            val routeKey: Int,
            val previousEstimation: RouteEstimation?,
            val failReason: FailReason,
        ) : FetchResult()

        enum class FailReason {
            ServerTimeOut,
            ClientTimeOut,
            NoNetwork
        }
    }

    /**
     * Flattens the stop lists into distinct route keys and polls them every interval milliseconds.
     * stops must be non-empty, because first() throws on an empty list.
     */
    fun estimateStops(
        stops: List<List<Stop>>,
        interval: Long,
    ): Flow<FetchResult> {
        // Keys from the first list come first, then new keys in order of first appearance, with no
        // duplicates; for example, [[3,1,3],[1,5]] gives [3,1,5].
        val keyList = mutableListOf<Int>().apply {
            addAll(stops.first().map { it.routeKey }.distinct())

            stops.forEach { arrivals ->
                arrivals.forEach { stop ->
                    if (!contains(stop.routeKey)) {
                        add(stop.routeKey)
                    }
                }
            }
        }
        return estimateRoutes(interval, keyList)
    }

    private fun estimateRoutes(
        interval: Long,
        routes: List<Int>,
    ): Flow<FetchResult> {
        return startFetchFlow(routes, interval)
    }

    private fun startFetchFlow(routeKeys: List<Int>, interval: Long): Flow<FetchResult> =
        channelFlow<FetchResult> {
            // Every key starts stamped with the flow's start time, so a route that never succeeds
            // ages from that moment.
            val stamps = SparseArray<Long>().apply {
                routeKeys.forEach {
                    put(it, System.currentTimeMillis())
                }
            }
            // Holds the last successful estimation for each route across rounds, read as the
            // fallback when a fetch yields nothing.
            val estimations = SparseArray<RouteEstimation>()

            for (index in 0 until timeout) {
                // Each round's fetches run on the stop dispatcher, while the producer itself runs
                // on the dispatcher set by flowOn.
                withContext(AppDispatchers.stopDispatcher()) {
                    // supervisorScope returns only after every child finishes, and one failing
                    // child does not cancel the others, so each round fetches all routes in
                    // parallel to completion.
                    val deferredJobs = supervisorScope {
                        routeKeys.map { routeKey ->
                            async(CoroutineName("Stop$routeKey")) {
                                val requestTime = System.currentTimeMillis()

                                // An exception and a null result both count as no fresh
                                // estimation.
                                val estimation = try {
                                    fetcher.fetchRouteEstimation(routeKey)?.also {
                                        // The stamp is the request's start time, and only a
                                        // success moves it.
                                        stamps.put(routeKey, requestTime)
                                        synchronized(estimations) { estimations.put(routeKey, it) }
                                        EstimationNotifier.notifyUnboarded(it)
                                    }
                                } catch (e: Exception) {
                                    null
                                }

                                if (estimation != null) {
                                    send(FetchResult.Success(estimation))
                                } else {
                                    // No fresh estimation: report why, or fall back to the last known one
                                    val currentTime = System.currentTimeMillis()
                                    val request = stamps[routeKey] ?: currentTime
                                    val previousEstimation = synchronized(estimations) { estimations[routeKey] }
                                    when {
                                        // Branches are checked in order, so a missing network
                                        // outranks any age. With the last success stamped at 0 and
                                        // this failure at 90,000 ms, the age is 90,000, which is
                                        // above 60,000 but not above 120,000, so ClientTimeOut is
                                        // sent.
                                        !connectivity.isNetworkAvailable() -> send(
                                            FetchResult.Fail(
                                                routeKey = routeKey,
                                                previousEstimation = previousEstimation,
                                                failReason = FetchResult.FailReason.NoNetwork,
                                            )
                                        )
                                        currentTime - request > 120_000L -> send(
                                            FetchResult.Fail(
                                                routeKey = routeKey,
                                                previousEstimation = previousEstimation,
                                                failReason = FetchResult.FailReason.ServerTimeOut,
                                            )
                                        )
                                        currentTime - request > 60_000L -> send(
                                            FetchResult.Fail(
                                                routeKey = routeKey,
                                                previousEstimation = previousEstimation,
                                                failReason = FetchResult.FailReason.ClientTimeOut,
                                            )
                                        )
                                        // When the cache is under a minute old, it is resent as
                                        // Success; with no cache, nothing is sent for this route
                                        // this round.
                                        previousEstimation != null -> send(
                                            FetchResult.Success(
                                                previousEstimation
                                            )
                                        )
                                        else -> {}
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // The children have already finished here, so awaitAll only rethrows a
                        // child's failure, such as a failed send. That failure is reported and
                        // polling continues.
                        deferredJobs.awaitAll()
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }

                // The wait starts after all fetches finish, so rounds are spaced by the fetch time
                // plus interval.
                delay(interval)
            }
        }.flowOn(AppDispatchers.flowDispatcher())
}
