/*
 * Loads the data for the favorite-stops widget in the background and hands each resulting state to
 * FavoriteWidgetProvider. updateFavorites cancels any running load, shows a Loading or Idle state,
 * then launches getFavorites on the IO dispatcher. getFavorites checks region blocking and the
 * current account, then takes up to two favorite groups with up to three stops each. It fetches
 * estimations once per distinct route key and merges them into each stop through indexByRouteKey
 * and applyProviderState. The state property keeps the last result and is written both by
 * updateFavorites and by the launched coroutine.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.content.Context
import android.util.SparseArray
import androidx.lifecycle.LiveData
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import androidx.collection.SparseArrayCompat
import app.bus.estimation.RouteEstimationApi
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.core.region.RegionBlocker
import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem
import app.coroutines.AppDispatchers
import app.estimation2.Estimation
import app.favorites.stop.FavoriteStopService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.widget.favorites.logState
import app.bus.api.NetworkStatus
import transit.raw.RawStopEstimation
import transit.raw.toDuration
import app.transit.result.Result
import app.model.ArrivalStatus
import app.model.Stop

object FavoriteProvider {
    /**
     * Holds the running load so the next updateFavorites call can cancel it before starting
     * another.
     */
    private var job: Job? = null

    private val networkStatus = NetworkStatus.FACTORY.create()

    private val regionBlocker = RegionBlocker()
    private val routeEstimationApi = RouteEstimationApi()

    /**
     * Starts as Loading and is only assigned inside this object.
     */
    var state: Result = Result.Loading
        private set

    fun updateFavorites(context: Context) {
        logState(context, "updateFavorites")

        // Cancelling first keeps an older load from publishing over the new one.
        job?.cancel()
        // Loading is only the initial value, so this branch runs until the first call; every later
        // call shows Idle instead.
        if (state == Result.Loading) {
            FavoriteWidgetProvider.updateFavorites(state, context)
        } else {
            state = Result.Idle
            FavoriteWidgetProvider.updateFavorites(state, context)
        }

        // Set to Idle in both branches, so state never returns to Loading after the first call.
        state = Result.Idle
        // Only failures that escape getFavorites reach this handler, since getFavorites turns any
        // Exception other than cancellation into Result.Error itself.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            state = Result.Error(throwable)
            FavoriteWidgetProvider.updateFavorites(state, context)
        }

        // The job runs in GlobalScope, so it is tied to no caller's lifecycle; only the next
        // updateFavorites call cancels it.
        job = GlobalScope.launch(exceptionHandler + AppDispatchers.io()) {
            state = getFavorites(context)
            FavoriteWidgetProvider.updateFavorites(state, context)
        }
    }

    private suspend fun getFavorites(context: Context): Result {
        logState(context, "FavoriteProvider.getFavorites")

        val accountManager = AccountManager2.from(context)

        return try {
            // Any block info from regionBlocker ends the load with Empty before the account or the
            // network is touched.
            val block = regionBlocker.getBlockInfo()

            if (block != null) {
                return Result.Empty
            }

            // With no current account, or an inactive one, the widget gets Stale instead of
            // favorites.
            val account = accountManager.getCurrentAccount(context) ?: return Result.Stale

            if (!account.isActive()) {
                return Result.Stale
            }

            val favoriteService = FavoriteStopService

            // Cached groups are used only when they are non-empty and their status is Loaded.
            // Otherwise reload is called, and getOrThrow turns a failed reload into Result.Error
            // through the catch below.
            val refreshedGroups = favoriteService.getGroups().value?.data
            val groups = if (!refreshedGroups.isNullOrEmpty() && favoriteService.getGroups().isFresh()) {
                favoriteService.getGroups().value?.data!!
            } else {
                favoriteService.reload(true, true).getOrThrow()
            }

            // At most two groups of three stops are built, so at most six stops need estimations;
            // groupIndex is the group's position, 0 or 1.
            val favoriteItems = groups
                .take(2)
                .mapIndexed { index, entry ->
                    val group = entry.group

                    FavoriteItem(
                            name = group.name,
                            groupIndex = index,
                            favoriteSize = group.count,
                            stops = group.getFavorites().take(3).map {
                                // Every stop starts as Loading, and applyProviderState fills in
                                // the status afterwards.
                                Estimation(
                                        stop = it.stop,
                                        status = ArrivalStatus.Loading,
                                        raw = null
                                )
                            }
                    )
                }


            //fetch estimation for all routes
            val providerStates = favoriteItems
                    .flatMap { item -> item.stops.map { it.stop } }
                    .map { it.routeKey }
                    .toSet() // dedup
                    .let { routeKeys ->
                        withContext(coroutineContext) {
                            // Each distinct route key yields one Deferred, and awaitAll returns
                            // the ProviderStates in key order. For example, stops on routes 5, 5
                            // and 8 give two fetches, one for 5 and one for 8.
                            routeKeys.map { routeKey ->
                                coroutineScope {
                                    async(CoroutineName("Favorite$routeKey")) {
                                        var exception: Exception? = null
                                        // The failure is caught here so that one route cannot fail
                                        // the whole result; the exception is kept for the Error
                                        // state.
                                        val estimation = try {
                                            routeEstimationApi.fetchRouteEstimation(routeKey)
                                        } catch (e: Exception) {
                                            exception = e
                                            null
                                        }
                                        // A missing estimation becomes NoNetwork whenever the
                                        // network is down, whatever was thrown. Otherwise it
                                        // becomes Error, with a generic exception if the fetch
                                        // returned null without throwing.
                                        if (estimation != null) {
                                            ProviderState.Estimation(routeKey, estimation.estimations)
                                        } else if (!networkStatus.isNetworkAvailable()) {
                                            ProviderState.NoNetwork(routeKey = routeKey)
                                        } else {
                                            ProviderState.Error(
                                                    routeKey = routeKey,
                                                    exception = exception ?: Exception("Unknown exception"))
                                        }
                                    }
                                }
                            }.awaitAll()
                        }
                    }
                    .indexByRouteKey()

            // The update time is taken only after every route's estimation has been collected.
            Result.Success(
                    items = favoriteItems.map { item ->
                        item.copy(
                                stops = item.stops.map { estimation ->
                                    estimation.applyProviderState(providerStates)
                                }
                        )
                    },
                    updateTimeMillis = System.currentTimeMillis()
            )

        } catch (e: Exception) {
            // Cancellation is rethrown so that job.cancel() stops this load instead of publishing
            // it as an Error.
            if (e is CancellationException) throw e
            Result.Error(e)
        }
    }

    /**
     * Groups count as fresh once the service has loaded them.
     */
    private fun LiveData<out PreferenceResult<*>>.isFresh(): Boolean = value?.status == PreferenceStatus.Loaded

    /**
     * Holds the outcome of one route's estimation fetch, keyed by routeKey so each stop can find
     * its route's outcome.
     */
    sealed class ProviderState(open val routeKey: Int) {
        data class Estimation(override val routeKey: Int, val estimations: SparseArray<RawStopEstimation>) : ProviderState(routeKey)
        data class Error(override val routeKey: Int, val exception: Throwable) : ProviderState(routeKey)
        data class NoNetwork(override val routeKey: Int) : ProviderState(routeKey)
    }

    /**
     * A later entry with the same routeKey would replace an earlier one, but the keys were already
     * deduplicated.
     */
    private fun List<ProviderState>.indexByRouteKey(): SparseArrayCompat<ProviderState> {
        val table = SparseArrayCompat<ProviderState>()

        this.forEach {
            table.put(it.routeKey, it)
        }

        return table
    }

    /**
     * Finds the stop's route outcome, then looks up the stop by stopId within that route's
     * estimations. For example, if route 8 was fetched but holds no entry for the stop's stopId,
     * the stop becomes NotExisted. With an Error, or no entry for the route, the stop stays
     * Loading.
     */
    private fun Estimation.applyProviderState(states: SparseArrayCompat<ProviderState>): Estimation {
        val state = states.get(this.stop.routeKey)

        return when (state) {
            is ProviderState.Estimation -> {
                val estimation = state.estimations[this.stop.stopId]

                if (estimation != null) {
                    this.copy(
                            status = estimation.toDuration(),
                            raw = estimation)
                } else {
                    this.copy(status = ArrivalStatus.NotExisted)
                }
            }
            is ProviderState.NoNetwork -> {
                this.copy(status = ArrivalStatus.NoNetwork)
            }
            is ProviderState.Error, null -> {
                // Don't show anything
                this
            }
        }
    }
}
