/*
 * Loads a route and its line geometry from the repository, and turns the selected path's stops
 * into map marker options exposed through read-only LiveData. fetchRouteInfo fills the route and
 * polylines. selectRoute then picks a path, and setZoomLevel switches between labelled and
 * number-only markers. Each marker set is built for every path of the route on first need and
 * cached by path id. Nothing is posted until a route has loaded and a path is selected.
 */
package app.routemap

import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.AppDispatchers
import app.logging.AppLogger
import app.model.Path2
import app.model.Route
import app.data.xml.PolylineXmlHandler
import app.resources2.StringIds
import bus.route.repository.RouteRepository
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteMapViewModel(private val repository: RouteRepository,
        private val includeAllStops: Boolean,
        private val selectedStopId: Int? = null,
        private val iconGenerator: IconGenerator,
        private val selectedColor: Int,
        private val defaultColor: Int) : ViewModel() {

    /**
     * Stores marker lists keyed by path id. An empty cache means nothing has been built yet, and a
     * key with no list reads as null.
     */
    private class MarkerCache {

        private val markersByIndex = SparseArray<List<MarkerOptions>>()

        fun getMarkers(index: Int) = markersByIndex[index]

        fun isEmpty() = markersByIndex.size() == 0

        fun putMarkers(index: Int, markers: List<MarkerOptions>) {
            markersByIndex.put(index, markers)
        }

    }

    /**
     * Position of the selected stop within the selected path's stops, recomputed on each marker
     * update.
     */
    private var selectedMarkerIndex: Int? = null

    var savedIndex: Int? = null

    private var matchedIndex: Int? = null

    /**
     * Zero means no zoom has been reported yet, so the first setZoomLevel call always rebuilds
     * markers.
     */
    private var zoomLevel: Float = 0.0f

    private val mutableRouteInfo = MutableLiveData<Route>()

    val routeInfo: LiveData<Route>  get() = mutableRouteInfo

    private val mutableSelectedRoute = MutableLiveData<Path2>()

    val selectedRoute: LiveData<Path2> get() = mutableSelectedRoute

    private val mutablePathPolylines = MutableLiveData<List<PolylineXmlHandler.PathPolyline>>()

    val pathPolylines: LiveData<List<PolylineXmlHandler.PathPolyline>> get() = mutablePathPolylines

    private val mutableMarkerOptions = MutableLiveData<RouteMapMarkerOptions>()

    val markerOptions: LiveData<RouteMapMarkerOptions> get() = mutableMarkerOptions

    /**
     * Logs any failure from the fetch coroutines, and the matching LiveData keeps its old value.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        AppLogger.errorThrowable(TAG, exception)
    }

    private val detailedMarkerCache = MarkerCache()

    private val simpleMarkerCache = MarkerCache()

    /**
     * Strictly above 15, so a zoom of exactly 15 still uses the number-only markers.
     */
    private val isZoomedIn get() = zoomLevel > 15.0f

    companion object {

        private val TAG = RouteMapViewModel::class.java.simpleName

    }

    fun getSelectedMarkerIndex() = selectedMarkerIndex

    /**
     * Picks the cache for the current zoom, builds it for all paths if it is empty, then posts the
     * selected path's list. It returns without posting while the route or the selected path is
     * still null.
     */
    private fun updateMarkers() {
        val route = mutableRouteInfo.value ?: return

        val path = mutableSelectedRoute.value ?: return

        val markers = if (isZoomedIn) {
            if (detailedMarkerCache.isEmpty()) {
                // Each path gets its own list. A stop at index 2 is labelled "3" followed by its
                // stop name.
                route.pathList.forEach { routePath ->
                    val markerOptions = mutableListOf<MarkerOptions>()

                    routePath.stopList.forEachIndexed { i, stop ->
                        val stopOrder = i + 1

                        // The shared icon generator keeps its colour between calls, so the colour
                        // is set before every makeIcon.
                        if (selectedStopId != null && selectedStopId == stop.stopId) {
                            matchedIndex = i
                            iconGenerator.setColor(selectedColor)
                        } else {
                            iconGenerator.setColor(defaultColor)
                        }

                        iconGenerator.setTextAppearance(StringIds.textAppearance)

                        val markerTitle = "${routePath.pathName}\n${stop.stopName}"

                        val mOp = MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon("$stopOrder ${stop.stopName}")))
                                .title(markerTitle).position(LatLng(stop.lat, stop.lon))

                        markerOptions.add(mOp)

                        // The same list object is stored again for each stop, so the entry ends up
                        // holding all the path's stops. A path with no stops gets no entry.
                        detailedMarkerCache.putMarkers(routePath.pathId, markerOptions)
                    }
                }
            }

            // This is null when the selected path has no entry, and then nothing is posted below.
            detailedMarkerCache.getMarkers(path.pathId)
        } else {
            if (simpleMarkerCache.isEmpty()) {
                route.pathList.forEach { routePath ->
                    val markerOptions = mutableListOf<MarkerOptions>()

                    routePath.stopList.forEachIndexed { i, stop ->
                        val stopOrder = i + 1

                        if (selectedStopId != null && selectedStopId == stop.stopId) {
                            matchedIndex = i
                            iconGenerator.setColor(selectedColor)
                        } else {
                            iconGenerator.setColor(defaultColor)
                        }

                        iconGenerator.setTextAppearance(StringIds.textAppearance)

                        val markerTitle = "${routePath.pathName}\n${stop.stopName}"

                        // Number-only label: the first stop shows "1" and the tenth shows "10".
                        val mOp = MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(stopOrder.toString())))
                                .title(markerTitle)
                                .position(LatLng(stop.lat, stop.lon))

                        markerOptions.add(mOp)

                        simpleMarkerCache.putMarkers(routePath.pathId, markerOptions)
                    }
                }
            }

            simpleMarkerCache.getMarkers(path.pathId)
        }

        // The index is taken from the selected path's own stops, zero-based, or null if absent.
        selectedMarkerIndex = path.stopList.indexOfFirst { selectedStopId != null && it.stopId == selectedStopId }
                .takeIf { it >= 0 }

        // Posts only when a list was found, together with the selected stop's index.
        markers?.let {
            mutableMarkerOptions.value = RouteMapMarkerOptions(markers, selectedMarkerIndex)
        }
    }

    /**
     * Rebuilds markers on the first report, and after that only when the zoom crosses 15.
     */
    fun setZoomLevel(zoom: Float) {
        val tmpLevel = zoomLevel

        zoomLevel = zoom

        if (tmpLevel == 0.0f) {
            updateMarkers()
        } else {
            // Markers only change when the zoom crosses the detail threshold
            if (tmpLevel > 15.0f && zoom <= 15.0f) {
                updateMarkers()
            } else if (tmpLevel <= 15.0f && zoom > 15.0f) {
                updateMarkers()
            }
        }
    }

    /**
     * Does nothing if the route has not loaded or no path has this id. Otherwise it selects the
     * path and refreshes the markers.
     */
    fun selectRoute(pathId: Int) {
        mutableRouteInfo.value?.let { route ->
            val path = route.pathList.find { it.pathId == pathId } ?: return

            mutableSelectedRoute.value = path

            updateMarkers()
        }
    }

    /**
     * Starts two independent loads whose results may arrive in either order. getOrThrow throws a
     * failed Result, and the logging handler catches it.
     */
    fun fetchRouteInfo(id: Int) {
        viewModelScope.launch(exceptionHandler) {
            val route = withContext(AppDispatchers.io) {
                repository.fetchRoute(id, includeAllStops).getOrThrow()
            }

            // Setting the route builds no markers, so selectRoute must be called afterwards for
            // any to appear.
            mutableRouteInfo.value = route
        }

        viewModelScope.launch(exceptionHandler) {
            val polylines = withContext(AppDispatchers.io) {
                repository.fetchRouteLine(id).getOrThrow()
            }

            mutablePathPolylines.value = polylines
        }
    }

}
