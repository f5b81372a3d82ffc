/*
 * Shows one route's live estimations, favorite status and travel direction. fetchRoute loads the
 * route into currentRoute, and only then can polling start, because startFetchRouteEstimation does
 * nothing while currentRoute is null. onStart and onStop then restart and cancel the single
 * fetchJob. hasFavorite maps the repository's route groups through updateSelectedFavorite, which
 * also records the favorite that toggleFavorite later removes. reload runs from init and after
 * every fetchRoute, and its failures reach errorState.
 */
package com.quatador.mobile.client.android.abu.bus.route

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import app.bus.estimation2.EstimationFetcher
import app.bus.repository.StopsEstimationRepository
import app.bus.route.GetRouteUseCase
import app.estimation2.EstimationUpdate
import app.logging.AppLogger
import app.model.Route
import app.stopdetection.StopClassifier
import app.util3.postErrorIfFailed

import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.coroutines.AppDispatchers

class RouteEstimationViewModel(
    private val routeId: Int,
    private val periodSeconds: Int,
    private val directionHelper: StopClassifier,
    private val useRealTime: Boolean,
    private val repository: StopsEstimationRepository = StopsEstimationRepository(),
    private val fetchProgressStopsEstimationPeriodicallyUseCase: EstimationFetcher = EstimationFetcher(),
    private val getRoute: GetRouteUseCase = GetRouteUseCase()
) : ViewModel(), DefaultLifecycleObserver {
    
    private val ioDispatcher = AppDispatchers.io

    private val _loadingState = MutableLiveData<Byte>()
    val loadingState: LiveData<Byte> get() = _loadingState

    private var fetchJob: Job? = null

    /**
     * selectedFavorite is recomputed only as a side effect of this mapping. A mapped LiveData gets
     * source updates only while it has an active observer, so toggleFavorite sees a current
     * favorite only while hasFavorite is observed.
     */
    val hasFavorite: LiveData<Boolean> = repository.routeGroups.map { defaultRouteGroup ->
        updateSelectedFavorite(defaultRouteGroup)
    }

    /**
     * Any throwable that escapes a coroutine launched with this handler is logged, and the
     * LiveData that coroutine would have set keeps its previous value.
     */
    private val exceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        AppLogger.errorThrowable(TAG, throwable)
    }

    private var currentRoute: Route? = null

    /**
     * The result of locating the travel direction.
     */
    private val directionResult = MutableLiveData<StopClassifier.ClassificationResult>()
    val directionResultState: LiveData<StopClassifier.ClassificationResult> = directionResult

    /**
     * The error state.
     */
    private val errorResult = MutableLiveData<Throwable?>()
    val errorState: LiveData<Throwable?> = errorResult

    private var selectedFavorite: FavoriteRoute? = null

    /**
     * Clears the favorite and rescans every group; if several groups hold a route whose routeKey
     * equals routeId, the last match wins. A group with a null id is recorded as 0. A null or
     * empty preference gives false.
     */
    private fun updateSelectedFavorite(defaultRouteGroup: PreferenceResult<List<RouteGroup>>?): Boolean {
        selectedFavorite = null
        defaultRouteGroup.toRouteGroup()?.forEach { group ->
            val id = group.id ?: 0
            group.routes.find { it.routeKey == routeId }?.let {
                selectedFavorite = FavoriteRoute(id, it)
            }
        }
        return selectedFavorite != null
    }

    private val routeResult = MutableLiveData<Result<Route>>()
    val routeState: LiveData<Result<Route>> get() = routeResult

    /**
     * Holds one LiveData per inner list of an emission. The holders are created once so observers
     * of a single entry stay attached while later emissions change only their values.
     */
    private val routeEstimations = MutableLiveData<List<MutableLiveData<List<EstimationUpdate>>>>()
    val routeEstimationsMerged = MediatorLiveData<List<LiveData<List<EstimationUpdate>>>>().apply {
        addSource(routeEstimations) { routeEstimationsList ->
            value = routeEstimationsList
        }
    }

    init {
        reload()
    }

    private data class FavoriteRoute(val groupId: Int, val route: Route)

    /**
     * Cancels any earlier job before launching, so at most one collector runs. The period is
     * passed in milliseconds, for example 30 seconds becomes 30000L.
     */
    private fun startFetchRouteEstimation() {
        currentRoute?.let { route ->
            fetchJob?.cancel()
            fetchJob = viewModelScope.launch {
                fetchProgressStopsEstimationPeriodicallyUseCase.estimationsForRoute(route, periodSeconds * 1000L, null).collect { r ->
                    _loadingState.value = 1
                    // Update or create the live data for each route estimation
                    if(routeEstimations.value == null) {
                        // On the first emission each inner list gets its own holder, so an
                        // emission of three lists yields three LiveData objects.
                        val routes = r.mapIndexed { _, estimationRoutes ->
                            MutableLiveData<List<EstimationUpdate>>().apply {
                                value = estimationRoutes
                            }
                        }
                        routeEstimations.value = routes
                    }else {
                        // Later emissions update holders by index. Lists beyond the first
                        // emission's count are dropped because getOrNull returns null for them.
                        r.forEachIndexed { index, routeUpdates ->
                            routeEstimations.value?.getOrNull(index)?.value = routeUpdates
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed lookup sets currentRoute to null, so polling does not start, while the failure is
     * still published through routeState.
     */
    fun fetchRoute() {
        viewModelScope.launch {
            val response = getRoute(routeId, useRealTime)
            currentRoute = response.getOrNull()
            routeResult.value = response

            startFetchRouteEstimation()
            reload()
        }
    }

    /**
     * The routeId parameter shadows the constructor property and selects which line and route are
     * loaded. Both loads run one after another on the IO dispatcher, and the classification is
     * then assigned on the view model scope's dispatcher.
     */
    fun locateDirection(currentLatLng: LatLng, routeId: Int, directionIndex: Int) {
        viewModelScope.launch(exceptionHandler) {
            if (!directionHelper.isListening()) {
                directionResult.value = StopClassifier.ClassificationResult.ErrorNoSensor
            } else {
                val polylines = withContext(ioDispatcher) {
                    repository.fetchRouteLine(routeId)
                }
                val route = withContext(ioDispatcher) {
                    repository.fetchRoute(routeId, useRealTime)
                }

                val result = directionHelper.classifyStop(
                    currentLatLng = currentLatLng,
                    polylines = polylines,
                    route = route,
                    nearestPathPolylinesId = directionIndex
                )
                directionResult.value = result
            }
        }
    }

    /**
     * A null groups value counts as not loaded, so a fetch runs. Once the status is Loaded, only a
     * pull request triggers another fetch.
     */
    fun reload(pullRequest: Boolean = false) {
        val state = repository.routeGroups.value?.status
        // When groups are already Loaded, nothing is fetched unless this is a pull request.
        if (pullRequest || state != PreferenceStatus.Loaded) {
            viewModelScope.launch(exceptionHandler) {
                val result = if (pullRequest) {
                    repository.reload()
                } else {
                    repository.reload()
                }

                result.postErrorIfFailed(errorResult)
            }
        }
    }

    /**
     * With no recorded favorite, the route is added to groupId and the callback gets true.
     * Otherwise it is removed from the recorded group, groupId and defaultGroupName are ignored,
     * and the callback gets false. Repository failures are passed on as Result.failure.
     */
    fun toggleFavorite(groupId: Int, defaultGroupName: String, callback: (Result<Boolean>) -> Unit) {
        viewModelScope.launch(exceptionHandler) {
            // in this model, there is only one selected favorite group or none
            val favorite = selectedFavorite
            if (favorite == null) {
                val newRouteGroup = repository.addRouteToGroup(groupId, defaultGroupName)
                callback.invoke(
                    newRouteGroup.fold(
                        onSuccess = { Result.success(true) },
                        onFailure = { Result.failure(exception = it) }
                    )
                )
            } else {
                val result = repository.removeRouteFromGroup(favorite.route, favorite.groupId)
                callback.invoke(
                    result.fold(
                        onSuccess = { Result.success(false) },
                        onFailure = { Result.failure(exception = it) }
                    )
                )
            }
        }
    }

    /**
     * Resumes polling whenever the owner starts; this has no effect until fetchRoute has set
     * currentRoute.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        startFetchRouteEstimation()
    }

    /**
     * Polling stops while the owner is stopped, and the per-entry LiveData keep their last values
     * until the next emission.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        stopFetchRouteEstimation()
    }

    private fun stopFetchRouteEstimation() {
        fetchJob?.cancel()
        fetchJob = null
    }

    /**
     * Builds the view model with the default repository, fetcher and use case. The requested class
     * is not checked, so the cast holds only when RouteEstimationViewModel is asked for.
     */
    class RouteEstimationViewModelFactory(
        private val routeId: Int,
        private val periodSeconds: Int,
        private val directionHelper: StopClassifier,
        private val useRealTime: Boolean
    ) :
        ViewModelProvider.Factory {
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RouteEstimationViewModel(routeId, periodSeconds, directionHelper, useRealTime) as T
        }
    }

    companion object {
        private val TAG = RouteEstimationViewModel::class.java.simpleName
    }
}
