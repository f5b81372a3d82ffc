package com.quatador.mobile.client.android.abu.bus.directions

import android.content.Context
import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.maps.errors.ApiException
import com.google.maps.errors.InvalidRequestException
import com.google.maps.errors.MaxElementsExceededException
import com.google.maps.errors.NotFoundException
import com.google.maps.errors.OverDailyLimitException
import com.google.maps.errors.OverQueryLimitException
import com.google.maps.errors.RequestDeniedException
import com.google.maps.errors.ZeroResultsException
import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.google.maps.model.VehicleType
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.fonts.IoniconsIcons
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse.Routes
import app.coroutines.AppDispatchers
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.collections.ItemList
import app.collections.toItemList
import kotlinx.collections.immutable.persistentListOf
import app.location.LocationHelper
import maps.MapElement
import app.model.Route
import app.model.Stop
import app.map.DirectionSlot
import app.map.PlaceData
import app.map.PlaceStorage
import app.bus.directions.ApiLogger
import app.bus.directions.DirectionsRepository
import app.resources2.ColorResources
import app.resources2.ResourceIds2
import app.place.SelectedPlace
import app.settings.AppEnvironment
import app.settings.StationCodes

/**
 * UI state and the two selected places are exposed as read-only StateFlows. Places are also
 * persisted through the two PlaceStorage instances.
 */
class DirectionsViewModel(
        private val repo: DirectionsRepository = DirectionsRepository(),
        private val apiLogger: ApiLogger = ApiLogger(),
        private val srcPlaceRepository: PlaceStorage = PlaceStorage(),
        private val dstPlaceRepository: PlaceStorage = PlaceStorage()
) : ViewModel() {
    companion object {
        private val TAG = DirectionsViewModel::class.java.simpleName
    }

    /**
     * Each error maps to a message resource. defaultMessageRes is the title, overridden only by
     * ZeroResultsError. isRetryable is true only for OverLimitError.
     */
    sealed class DirectionsError {
        abstract val messageRes: Int
        open val isRetryable get() = false
        open val defaultMessageRes: Int = ResourceIds2.errorTitle
        @Suppress("unused")
        private val debugLabel: String = ""

        object GenericError: DirectionsError() {
            override val messageRes = ResourceIds2.errorGeneric
        }

        object InvalidRequestError: DirectionsError() {
            override val messageRes = ResourceIds2.errorInvalidRequest
        }

        object MaxElementsError: DirectionsError() {
            override val messageRes = ResourceIds2.errorMaxElements
        }

        object NotFoundError: DirectionsError() {
            override val messageRes = ResourceIds2.errorNotFound
        }

        /**
         * messageRes reads messageDescriptionRes, so callers can pass their own message resource.
         */
        data class Other(val messageDescriptionRes: Int = ResourceIds2.errorOther, val messageDetail: String = "")
            : DirectionsError() {
            override val messageRes get() = messageDescriptionRes
        }

        object OverLimitError: DirectionsError() {
            override val messageRes = ResourceIds2.errorOverLimit
            override val isRetryable get() = true
        }

        object RequestDeniedError: DirectionsError() {
            override val messageRes = ResourceIds2.errorRequestDenied
        }

        object ZeroResultsError: DirectionsError() {
            override val messageRes = ResourceIds2.errorZeroResults
            override val defaultMessageRes = ResourceIds2.errorZeroResultsTitle
        }
    }

    private val exceptionHandler = CoroutineErrorHandler()
    private val dispatcher: CoroutineDispatcher = AppDispatchers.io()

    /**
     * modelClass is ignored. Every request gets a DirectionsViewModel with default collaborators,
     * through an unchecked cast.
     */
    class ViewModelFactory: ViewModelProvider.Factory {
        override fun<T: ViewModel> create(modelClass: Class<T>): T {
            return DirectionsViewModel() as T
        }
    }

    data class DirectionRoute(
            val startDateTime: String,
            val endDateTime: String,
            val duration: String,
            val mapElements: ItemList<MapElement>,
            val startAddress: String,
            val endAddress: String,
            val steps: ItemList<RouteStep>,
            val copyrights: String,
            val fare: Routes.Fare?
    ) {
        fun timeRange(): String {
            return "$startDateTime - $endDateTime ($duration)"
        }

        sealed class RouteStep {
            abstract val icon: Icon
            abstract val iconColorRes: Int
            abstract val routes: ItemList<Route>
            abstract val items: ItemList<String>

            data class NoTransit(
                    override val icon: Icon,
                    override val iconColorRes: Int,
                    override val routes: ItemList<Route> = persistentListOf(),
                    override val items: ItemList<String> = persistentListOf(),
                    val htmlInstruction: String,
                    val duration: String,
                    val mapElementColorRes: Int,
                    val summary: String,
                    val detail: String,
            ): RouteStep()

            data class Transit(
                    override val icon: Icon,
                    override val iconColorRes: Int,
                    override val routes: ItemList<Route>,
                    override val items: ItemList<String>,
                    val htmlInstruction: String,
                    val duration: String,
                    val mapElementColorRes: Int,
                    val transportation: String,
                    val stopCount: Int,
                    val departureStopName: String,
                    val arrivalStopName: String
            ): RouteStep()
        }
    }

    data class UiState(
            val route: ItemList<DirectionRoute>,
            val loading: Boolean,
            val error: DirectionsError?
    )

    /**
     * This catches anything thrown in the fetchNavigation coroutine. It clears loading and reports
     * Other with the exception's message, using an empty string when the message is null.
     */
    private inner class CoroutineErrorHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            mutableUiState.value = mutableUiState.value.copy(
                    loading = false,
                    error = DirectionsError.Other(messageDetail = exception.message ?: ""))
        }
    }

    private var srcPlaceText: String = ""
    private var dstPlaceText: String = ""
    private val mutableUiState = MutableStateFlow(UiState(persistentListOf(), false, null))
    val uiState = mutableUiState.asStateFlow()
    /**
     * Both places start as CurrentLocation until a location fix or restorePlaces replaces them.
     */
    private val mutableSrcPlace = MutableStateFlow<SelectedPlace>(SelectedPlace.CurrentLocation)
    val srcPlace = mutableSrcPlace.asStateFlow()
    private val mutableDstPlace = MutableStateFlow<SelectedPlace>(SelectedPlace.CurrentLocation)
    val dstPlace = mutableDstPlace.asStateFlow()
    /**
     * Each storage is tagged with its own slot, so source and destination are saved and loaded
     * separately.
     */
    init {
        srcPlaceRepository.setSource(DirectionSlot.DirectionSource)
        dstPlaceRepository.setSource(DirectionSlot.DirectionDestination)
    }

    fun clearError() {
        mutableUiState.value = mutableUiState.value.copy(error = null)
    }

    fun formatPlaceLabel(placeData: PlaceData): String {
        return placeData.toQueryString(LocationHelper.lastLocation, placeData.placeName)
    }

    fun getPreferenceValue(key: Int): Int {
        return repo.getRoutesType(key)
    }

    fun savePreferences(bus: Boolean, metro: Boolean, train: Boolean, routeType: Int) {
        repo.saveTransitOptions(bus, metro, train, routeType)
    }

    fun swapPlaces() {
        // The source is captured first because setSrcPlace overwrites it. Both storages are
        // rewritten with the swapped places.
        val tmpSrcPlace = mutableSrcPlace.value
        setSrcPlace(mutableDstPlace.value)
        setDstPlace(tmpSrcPlace)
    }

    fun isAvoidTolls(key: Boolean): Boolean {
        return repo.isBusEnabled(key)
    }

    fun isAvoidHighways(key: Boolean): Boolean {
        return repo.isMetroEnabled(key)
    }

    fun isAvoidFerries(key: Boolean): Boolean {
        return repo.isTrainEnabled(key)
    }

    /**
     * The flow and the storage are updated together, so a restore returns the last place set.
     */
    fun setDstPlace(placeData: SelectedPlace) {
        mutableDstPlace.value = placeData
        dstPlaceRepository.save(placeData.placeData)
    }

    fun setSrcPlace(placeData: SelectedPlace) {
        mutableSrcPlace.value = placeData
        srcPlaceRepository.save(placeData.placeData)
    }

    /**
     * A null fix is ignored. Only a side that is still CurrentLocation is replaced. After that it
     * is a UserPlace with an empty label, so later fixes no longer move it.
     */
    fun onLocationChanged(location: Location?) {
        location ?: return

        val latLng = LatLng(location.latitude, location.longitude)
        val placeData = PlaceData(address = "", country = "", placeAddress = "", placeLatLng = latLng)

        if (mutableSrcPlace.value.isCurrentLocation()) {
            this.setSrcPlace(SelectedPlace.UserPlace(placeData, ""))
        }

        if (mutableDstPlace.value.isCurrentLocation()) {
            this.setDstPlace(SelectedPlace.UserPlace(placeData, ""))
        }
    }

    /**
     * When storage has nothing, the flow keeps its current value. Labels fall back to placeAddress
     * when placeName is empty.
     */
    fun restorePlaces(stop: Stop?) {
        srcPlaceRepository.load()?.apply {
            mutableSrcPlace.value = SelectedPlace.UserPlace(this, this.placeName.ifEmpty { this.placeAddress })
        }
        // A given stop takes precedence over the stored destination
        val dstPlaceData = if (stop != null) {
            PlaceData.create(stop.name, "", "", stop.latitude, stop.longitude)
        } else {
            dstPlaceRepository.load()
        }
        dstPlaceData?.apply {
            mutableDstPlace.value = SelectedPlace.UserPlace(this, this.placeName.ifEmpty { this.placeAddress })
            // This is saved so that a stop passed in becomes the stored destination for the next
            // restore.
            dstPlaceRepository.save(this)
        }
    }

    /**
     * This removes replaceBy only from strings that contain replace, and returns other strings
     * unchanged.
     */
    private fun String.stripShuttleLabel(): String {
        val replace: String
        val replaceBy: String

        if (AppEnvironment.isChinese()) {
            replace = "區間車"
            replaceBy = "間車"
        } else {
            replace = "Shuttle"
            replaceBy = " "
        }

        return if (this.contains(replace)) {
            this.replace(replaceBy, "")
        } else {
            this
        }
    }

    private fun SelectedPlace.isCurrentLocation() = this is SelectedPlace.CurrentLocation

    /**
     * Only the first leg of each route is used, and a route with null legs is skipped. Times are
     * formatted as HH:mm.
     */
    private fun mapRoutes(routes: List<Routes>, context: Context): ItemList<DirectionRoute> {
        val list = mutableListOf<DirectionRoute>()
        routes.forEach { route: Routes ->
            route.legs?.get(0)?.let { leg ->
                val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
                // When departure or arrival time is missing, the current time is shown instead, so
                // both ends can read e.g. 14:05.
                val placeHolderTime = LocalDateTime.now().format(timeFormat)
                val startTime = leg.departureTime?.format(timeFormat) ?: placeHolderTime
                val endTime = leg.arrivalTime?.format(timeFormat) ?: placeHolderTime
                val duration = leg.duration?.toString() ?: ""
                val elements = buildLegMapElements(leg, context)
                val legStartAddress = leg.startAddress
                val legEndAddress = leg.endAddress
                // Null steps give an empty step list rather than dropping the route.
                val routeSteps = leg.steps?.map { step ->
                    when (step.travelMode) {
                        TravelMode.DRIVING -> {
                            DirectionRoute.RouteStep.NoTransit(
                                icon = IoniconsIcons.ion_android_car,
                                iconColorRes = ColorResources.stepIcon,
                                htmlInstruction = step.htmlInstructions,
                                duration = step.duration?.toString() ?: "",
                                mapElementColorRes = ColorResources.drivingRoute,
                                summary = "${step.htmlInstructions} (${step.duration})",
                                detail = "",
                            )
                        }
                        TravelMode.TRANSIT -> {
                            val transportation = step.transitDetails?.line?.lineName ?: ""
                            val stopCount = step.transitDetails?.numStops ?: 0
                            val departureStopName = step.transitDetails?.departureStop?.name ?: ""
                            val arrivalStopName = step.transitDetails?.arrivalStop?.name ?: ""
                            // Subway and metro rail use the subway icon. The bus types use the bus
                            // icon, and share taxi uses the car icon. Any other or missing vehicle
                            // type falls back to the train icon.
                            val icon = when (step.transitDetails?.line?.vehicle?.type) {
                                VehicleType.SUBWAY, VehicleType.METRO_RAIL -> IoniconsIcons.ion_android_subway
                                VehicleType.BUS, VehicleType.INTERCITY_BUS, VehicleType.TROLLEYBUS -> IoniconsIcons.ion_android_bus
                                VehicleType.SHARE_TAXI -> IoniconsIcons.ion_android_car
                                else -> IoniconsIcons.ion_android_train
                            }
                            val busRoutes: ItemList<Route>
                            val busItems: ItemList<String>
                            // Matched routes and their labels come from the same list in the same
                            // order, so items[i] labels routes[i]. With no transit line, both stay
                            // empty.
                            if (step.transitDetails?.line != null) {
                                // The line name is passed through stripShuttleLabel before lookup,
                                // and that same cleaned name appears in every label.
                                val lineName = transportation.stripShuttleLabel()
                                val matchedRoutes = repo.findRoutesByName(lineName)
                                busRoutes = matchedRoutes.toItemList()
                                busItems = matchedRoutes.map { "[${StationCodes.lookup.lookupStationName(it.provider)}] $lineName" }.toItemList()
                            } else {
                                busRoutes = persistentListOf()
                                busItems = persistentListOf()
                            }
                            // Transit steps show humanReadable, while the other modes use the
                            // duration's toString.
                            val transitDuration = step.duration?.humanReadable ?: ""
                            DirectionRoute.RouteStep.Transit(
                                    icon = icon,
                                    iconColorRes = ColorResources.stepIcon,
                                    routes = busRoutes,
                                    items = busItems,
                                    htmlInstruction = step.htmlInstructions,
                                    duration = transitDuration,
                                    mapElementColorRes = ColorResources.transitRoute,
                                    transportation = transportation,
                                    stopCount = stopCount,
                                    departureStopName = departureStopName,
                                    arrivalStopName = arrivalStopName
                            )
                        }
                        TravelMode.WALKING -> {
                            DirectionRoute.RouteStep.NoTransit(
                                icon = IoniconsIcons.ion_android_walk,
                                iconColorRes = ColorResources.stepIcon,
                                htmlInstruction = step.htmlInstructions,
                                duration = step.duration?.toString() ?: "",
                                mapElementColorRes = ColorResources.walkingRoute,
                                summary = "${step.htmlInstructions} (${step.duration})",
                                detail = "",
                            )
                        }
                        TravelMode.BICYCLING -> {
                            DirectionRoute.RouteStep.NoTransit(
                                icon = IoniconsIcons.ion_android_bicycle,
                                iconColorRes = ColorResources.stepIcon,
                                htmlInstruction = step.htmlInstructions,
                                duration = step.duration?.toString() ?: "",
                                mapElementColorRes = ColorResources.bicyclingRoute,
                                summary = "${step.htmlInstructions} (${step.duration})",
                                detail = "",
                            )
                        }
                        TravelMode.UNKNOWN -> {
                            DirectionRoute.RouteStep.NoTransit(
                                icon = IoniconsIcons.ion_android_arrow_dropright_circle,
                                iconColorRes = ColorResources.stepIcon,
                                htmlInstruction = step.htmlInstructions,
                                duration = step.duration?.toString() ?: "",
                                mapElementColorRes = ColorResources.drivingRoute,
                                summary = "${step.htmlInstructions} (${step.duration})",
                                detail = "",
                            )
                        }
                    }
                } ?: listOf()
                val copyrights = route.copyrights
                val fare = route.fare
                list.add(
                        DirectionRoute(
                                startDateTime = startTime,
                                endDateTime = endTime,
                                duration = duration,
                                mapElements = elements,
                                startAddress = legStartAddress,
                                endAddress = legEndAddress,
                                steps = routeSteps.toItemList(),
                                copyrights = copyrights,
                                fare = fare
                        ))
            }
        }
        return list.toItemList()
    }

    /**
     * Each step gives one polyline coloured by its travel mode. Transit polylines get a title
     * built from line name and arrival stop.
     */
    private fun buildLegMapElements(leg: Routes.Leg, context: Context): ItemList<MapElement> {
       val result = leg.steps?.map { step ->
            val elements = mutableListOf<MapElement>()
            var polylineTitle = "${step.htmlInstructions} (${step.duration})"
            var colorRes = ColorResources.defaultRoute
            when (step.travelMode) {
                TravelMode.DRIVING -> {
                    colorRes = ColorResources.drivingRoute
                }
                TravelMode.TRANSIT -> {
                    colorRes = ColorResources.transitRoute
                    val busRoutes = step.transitDetails?.line?.lineName ?: ""
                    val destination = step.transitDetails?.arrivalStop?.name ?: ""
                    polylineTitle = context.getString(ResourceIds2.transitPolylineTitle, busRoutes, destination)
                }
                TravelMode.WALKING -> {
                    colorRes = ColorResources.walkingRoute
                }
                TravelMode.BICYCLING -> {
                    colorRes = ColorResources.bicyclingRoute
                }
                TravelMode.UNKNOWN -> {
                    colorRes = ColorResources.drivingRoute
                }
            }
            elements.add(
                MapElement.Polyline(
                        title = polylineTitle,
                        encodedPolyline = step.polyline?.encodedPath,
                        color = context.getColor(colorRes)
                )
            )
            step.endLocation?.let {
                MapElement.Marker(
                        title = "",
                        lat = it.lat,
                        lng = it.lng,
                        type = 2
                )
            }

            return@map elements
        }?.flatten()?.toMutableList() ?: mutableListOf()

        // The start marker is inserted at index 0 and the end marker is appended. The list order
        // is start marker, then one polyline per step in step order, then end marker.
        leg.steps?.first()?.startLocation?.let {
            result.add(
                0,
                MapElement.Marker(
                        title = context.getString(ResourceIds2.startMarkerTitle, srcPlaceText),
                        lat = it.lat,
                        lng = it.lng,
                        type = 0
                )
            )
        }

        leg.steps?.last()?.endLocation?.let {
            result.add(
                MapElement.Marker(
                        title = context.getString(ResourceIds2.endMarkerTitle, dstPlaceText),
                        lat = it.lat,
                        lng = it.lng,
                        type = 1
                )
            )
        }

        return result.toItemList()
    }

    fun fetchNavigation(origin: String, destination: String, key: String,
                        androidCert: String, packageName: String, mode: TravelMode,
                        transitMode: String, language: String, placeBy: Long,
                        squadOfTransit: TransitRoutingPreference?, srcPlaceText: String, dstPlaceText: String, context: Context) {
        // These are stored before the coroutine starts because buildLegMapElements reads them for
        // the start and end marker titles. A later call overwrites them, even while an earlier
        // request is still running.
        this.srcPlaceText = srcPlaceText
        this.dstPlaceText = dstPlaceText
        viewModelScope.launch(exceptionHandler) {
            apiLogger.logRequest()

            val fetchMark = withContext(dispatcher) {
                // loading is set inside the dispatcher context. update on a StateFlow is atomic,
                // so the switch of thread does not matter.
                mutableUiState.update { it.copy( loading = true) }
                repo.fetchDirection(origin,
                        destination,
                        key,
                        mode,
                        transitMode,
                        language,
                        placeBy,
                        squadOfTransit,
                        androidCert,
                        packageName
                )
            }

            // A failed repository result becomes Other with the failure's message, or an empty
            // one. The early return also skips logResponse, so only requests that got a response
            // are logged.
            fetchMark.exceptionOrNull()?.apply {
                mutableUiState.value = mutableUiState.value.copy(
                        loading = false,
                        error = DirectionsError.Other(messageDetail = message ?: ""))
                return@launch
            }

            // This cannot throw here, because a failure already returned above.
            val response = fetchMark.getOrThrow()
            var responseStatus: String? = null
            // ApiException.from yields null for a status with no matching error, and that case is
            // handled as success. Daily and per-query limits both map to OverLimitError, the only
            // retryable error.
            val error = ApiException.from(response.status, response.errorMessage)
            if (error != null) {
                // This holds status and message joined with no separator for the logger. It stays
                // null on success.
                responseStatus = "${response.status}${response.errorMessage}"
                mutableUiState.value = mutableUiState.value.copy(
                        loading = false,
                        error = when (error) {
                            is InvalidRequestException -> DirectionsError.InvalidRequestError
                            is MaxElementsExceededException -> DirectionsError.MaxElementsError
                            is NotFoundException -> DirectionsError.NotFoundError
                            is OverDailyLimitException -> DirectionsError.OverLimitError
                            is OverQueryLimitException -> DirectionsError.OverLimitError
                            is RequestDeniedException -> DirectionsError.RequestDeniedError
                            is ZeroResultsException -> DirectionsError.ZeroResultsError
                            else -> DirectionsError.Other()
                        })
            } else {
                // A successful result replaces the whole state, dropping any previous error.
                response.routes?.also { routes: List<Routes> ->
                    mutableUiState.value = UiState(mapRoutes(routes, context), loading = false, error = null)
                }
            }
            apiLogger.logResponse(responseStatus)
        }
    }
}
