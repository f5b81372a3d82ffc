/*
 * Keeps arrival estimates for every stop on a route grouped into lists, polls them per route while
 * the screen is resumed, and tracks whether the route is a favorite. The constructor builds one
 * LiveData per stop list and maps each route id to the lists that hold its stops; activatePooling
 * then schedules one polling task per route on a single-thread executor, and deactivatePooling or
 * onCleared shuts that executor down. Favorite state comes from the repository's route groups, and
 * toggleFavorite acts on the match that mapping last found.
 */
package com.quatador.mobile.client.android.abu.bus.core.viewmodel

import androidx.collection.ArraySet
import androidx.collection.SparseArrayCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.shared.client.android.bus.core.common.data.coroutine.dispatcher.DispatcherProvider
import app.shared.client.android.bus.core.common.data.repository.EstimationRepository
import app.shared.client.android.bus.core.common.direction.DirectionHelper
import app.shared.client.android.bus.core.common.result.LoadResult
import app.shared.client.android.bus.core.common.result.postError

import com.google.android.gms.maps.model.LatLng
import com.weltevio.bustracker.model.ArrivalEstimation
import com.weltevio.bustracker.model.ArrivalStatus
import com.weltevio.bustracker.model.BusRoute
import com.weltevio.bustracker.model.BusStop
import com.quatador.mobile.client.android.abu.bus.model.StopEstimation
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup

import com.yahoo.mobile.client.share.logging.Log

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * ViewModel is responsible for fetching the ETA for all the stops on a route and
 * provide mechanism for observation.
 */
class StopsEstimationViewModel(
        private val routeId: Int,
        private val stops: List<List<BusStop>>,
        private val pollingInterval: Long,
        private val repository: EstimationRepository = EstimationRepository(),
        private val directionHelper: DirectionHelper,
        private val includeAlternate: Boolean
) : ViewModel(), LifecycleObserver, StopLiveDataProvider {

    private val backgroundDispatcher = DispatcherProvider.background()

    /**
     * Computed only while observed, since Transformations.map runs lazily; favoriteRoute stays
     * null until someone observes getHasFavorite.
     */
    private val hasFavorite: LiveData<Boolean>

    private data class FavoriteRoute(val groupId: Int, val route: BusRoute)
    /**
     * Last route-group match for routeId; toggleFavorite reads it to choose between adding and
     * toggling.
     */
    private var favoriteRoute: FavoriteRoute? = null

    /**
     * Route id to (stop id to estimation); each stop id keeps only the last estimation put for it.
     */
    private var estimationsByRoute = SparseArrayCompat<SparseArrayCompat<StopEstimation>>()

    /**
     * Route id to the indexes in stopLiveDataList whose lists contain that route's stops.
     */
    private val indexesByRoute = SparseArrayCompat<ArraySet<Int>>()

    /**
     * Route ids in first-seen order, one each; activatePooling schedules one task per entry.
     */
    private val routeIds = ArrayList<Int>()

    /**
     * Replaced on resume, because a shut-down executor cannot accept new tasks.
     */
    private var executor = createExecutor()

    private val stopLiveDataList = ArrayList<MutableLiveData<List<StopEstimation>>>()

    /**
     * Merges every stop list; any change emits 1, so observers learn only that something changed.
     */
    private val updateSignal = MediatorLiveData<Byte>()

    private val mutableDirection = MutableLiveData<DirectionHelper.DirectionResult>()

    val direction: LiveData<DirectionHelper.DirectionResult> = mutableDirection

    override val stopLiveData: List<LiveData<List<StopEstimation>>>
        get() = stopLiveDataList

    private val exceptionHandler = LoggingExceptionHandler()

    private val mutableFavoriteResult = MutableLiveData<LoadResult.Error>()

    val favoriteResult: LiveData<LoadResult.Error> = mutableFavoriteResult

    init {
        // Scans every group, and a later group that also holds routeId replaces an earlier match.
        hasFavorite = Transformations.map(repository.routeGroupsLiveData()) { result ->
            favoriteRoute = null
            val groups = result.toRouteGroup()
            groups?.run {
                forEach {
                    // A group without an id is recorded as group 0.
                    val id = it.id ?: 0
                    it.routes.firstOrNull { it.id == routeId }?.apply {
                        favoriteRoute = FavoriteRoute(id, this)
                    }
                }
            }
            null != favoriteRoute
        }

        // initialize internal data structure
        stops.forEachIndexed { inx, list ->
            val stopEstimates = ArrayList<StopEstimation>()
            list.forEach { stop ->
                var sparseArray = estimationsByRoute[stop.routeId]
                if (null == sparseArray) {
                    sparseArray = SparseArrayCompat()
                    estimationsByRoute.put(stop.routeId, sparseArray)
                    routeIds.add(stop.routeId)
                }
                // Placeholder estimation built from the stop's id and coordinates, shown until the
                // first poll arrives.
                val estimation = StopEstimation(
                        ArrivalEstimation(stop.id, 0, "", ArrivalStatus.Normal, ArrayList(), stop.stopX, stop.stopY, ""),
                        stop)

                sparseArray.put(stop.id, estimation)
                var indexSet = indexesByRoute[stop.routeId]
                if (null == indexSet) {
                    indexSet = ArraySet<Int>()
                    indexesByRoute.put(stop.routeId, indexSet)
                }
                indexSet.add(inx)
                stopEstimates.add(estimation)
            }

            // List i in stopLiveDataList lines up with stops[i], which is what the indexes in
            // indexesByRoute rely on.
            MutableLiveData<List<StopEstimation>>().apply {
                value = stopEstimates
                stopLiveDataList.add(this)
                updateSignal.addSource(this) {
                    updateSignal.value = 1
                }
            }
        }

        // Fetches route groups at once, so the favorite state can load.
        reload()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun activatePooling() {
        // Resuming after a pause needs a new executor; schedules on the old one would be rejected.
        if (executor.isShutdown) {
            executor = createExecutor()
        }
        routeIds.forEach {
            // Each task gets its route's estimations and only the LiveData lists that contain that
            // route's stops.
            val task = EstimationUpdateTask(it, estimationsByRoute[it],
                    ArrayList<MutableLiveData<List<StopEstimation>>>().apply {
                        indexesByRoute[it]?.forEach {
                            add(stopLiveDataList[it])
                        }
                    },
                    repository)
            // Initial delay 0 polls at once, then every pollingInterval seconds; the single thread
            // runs the route tasks one at a time.
            executor.scheduleAtFixedRate(task,
                    0,
                    pollingInterval,
                    TimeUnit.SECONDS)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun deactivatePooling() {
        // Stops future runs, but a task already running is allowed to finish.
        executor.shutdown()
    }

    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }

    fun getStopUpdates(): LiveData<Byte> {
        return updateSignal
    }

    fun getHasFavorite(): LiveData<Boolean> {
        return hasFavorite
    }

    fun locateDirection(currentLatLng: LatLng, groupId: Int, index: Int) {
        viewModelScope.launch(exceptionHandler) {
            val directionData = mutableDirection
            // Without a usable sensor, this reports ErrorNoSensor and skips both repository calls.
            if (!directionHelper.canDetect()) {
                directionData.value = DirectionHelper.DirectionResult.ErrorNoSensor
                return@launch
            }
            // Polylines and then the route are loaded one after the other off the main thread; the
            // result is set back on viewModelScope's main dispatcher.
            val polylines = withContext(backgroundDispatcher) { repository.pathPolylines(groupId) }
            val direction = withContext(backgroundDispatcher) { repository.findRoute(groupId, includeAlternate) }
            directionData.value = directionHelper.detectDEgree(currentLatLng, polylines, direction, index)
        }
    }

    fun reload(refresh: Boolean = false) {
        // Skips the fetch when the route groups are already Loaded, even if refresh is true.
        if (repository.routeGroupsLiveData().value?.status != PreferenceStatus.Loaded) {
            viewModelScope.launch(exceptionHandler) {
                if (refresh) {
                    // A null result from refreshRouteGroups passes nothing to postError.
                    repository.refreshRouteGroups()?.let {
                        it.postError(mutableFavoriteResult)
                    }
                } else {
                    repository.fetchRouteGroups().postError(mutableFavoriteResult)
                }
            }
        }
    }

    fun toggleFavorite(favoriteGroupId: Int, callback: (LoadResult<Boolean>) -> Unit) {
        viewModelScope.launch(exceptionHandler) {
            // Taken once, so a route-group update during the call cannot switch which branch runs.
            val route = favoriteRoute
            if (null == route) {
                val result = repository.addFavorite(favoriteGroupId)
                // Success becomes true, meaning the route is now a favorite; an error is passed on
                // unchanged.
                callback(
                        when (result) {
                            is LoadResult.Success -> LoadResult.Success(true)
                            is LoadResult.Error -> result
                        }
                )

            } else {
                // Success becomes false, meaning the route was removed from favorites.
                val result = repository.toggleFavoriteRoute(route.route, route.groupId)
                callback(
                        when (result) {
                            is LoadResult.Success -> LoadResult.Success(false)
                            is LoadResult.Error -> result
                        }
                )
            }
        }
    }

    private fun createExecutor(): ScheduledExecutorService {
        // One thread, so the per-route polling tasks never run at the same time.
        return Executors.newScheduledThreadPool(1)
    }

    companion object {
        private val TAG = StopsEstimationViewModel::class.java.simpleName
    }

    /**
     * Logs exceptions from coroutines launched in viewModelScope with this handler, so the failure
     * reaches Log.l under TAG rather than going to the default handler.
     */
    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.l(TAG, exception)
        }
    }
}
