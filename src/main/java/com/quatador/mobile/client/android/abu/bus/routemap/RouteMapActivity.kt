/*
 * Shows a bus route on a Google map, opened either for a route key or for a stop. onCreate
 * subscribes to the RouteMapViewModel's LiveData and asks for the map asynchronously. Only
 * onMapReady calls initRoute, so the route is fetched after the map exists, and the drawing
 * methods, which bail out while googleMap is null, have a map to draw on. A loaded route selects a
 * path, whose name, polylines and stop markers then arrive through the observers. The camera is
 * placed once, on the first marker state, and user gestures set userMovedCamera so later updates
 * stop reopening info windows.
 */
package com.quatador.mobile.client.android.abu.bus.routemap

import app.analytics2.Screen
import app.analytics2.SpaceId
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import app.base.BaseActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.ui.IconGenerator
import app.bus.dialog.ChoiceDialog
import app.misc.MapBounds
import app.location.LocationHelper
import app.model.Path2
import app.model.Route
import app.model.Stop
import bus.route.repository.RouteRepository
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.StringIds
import app.resources2.ViewIds
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.resources3.dipToIntPx
import app.util3.launchActivity
import app.util3.setActionBarTitle
import app.util3.setFragmentResultListener
import app.util3.showAlertDialog
import app.util3.showDialogFragment
import app.util3.yi13nSendScreenView
import app.routemap.RouteMapMarkerOptions
import app.routemap.RouteMapViewModel
import app.routemap.RouteMapViewModelFactory
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import app.data.xml.PolylineXmlHandler.PathPolyline

class RouteMapActivity : BaseActivity(), OnMapReadyCallback {

    companion object Launcher {

        /**
         * The "routeKey" extra is read back in initRoute, where -1 means absent, so launching with
         * -1 loads nothing.
         */
        fun launchForRoute(context: Context, routeKey: Int) {
            val intent = Intent(context, RouteMapActivity::class.java)
            intent.putExtra("routeKey", routeKey)
            context.launchActivity(intent)
        }

        /**
         * The parcelable stop supplies the path to select, its stop id for the view model, and the
         * route key when no "routeKey" extra exists.
         */
        fun launchForStop(context: Context, stop: Stop) {
            val intent = Intent(context, RouteMapActivity::class.java)
            intent.putExtra("stop", stop)
            context.launchActivity(intent)
        }
    }

    /**
     * Null when the activity was launched by route key.
     */
    private val stop by lazy { intent.getParcelableExtra("stop") as Stop? }

    private val viewModel: RouteMapViewModel by viewModels { createViewModelFactory() }

    /**
     * The stop id is null for route launches; everything else handed to the view model factory is
     * built fresh from this activity's context.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return RouteMapViewModelFactory(
            RouteRepository(),
            AppEnvironment.isChinese(),
            if (stop != null) stop!!.stopId else null,
            IconGenerator(this),
            ContextCompat.getColor(this, ColorResources.white),
            ContextCompat.getColor(this, ColorResources.dark))
    }

    /**
     * Resolved through the delegate on access, so it must not be read before setContentView in
     * onCreate.
     */
    private val pathTextView: TextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<TextView>(ViewIds.pathText)
    }
    /**
     * Markers currently on the map, replaced as a whole by updateMarkers; the indexes from the
     * view model (locateMarkerIndex, savedIndex) are looked up in this list.
     */
    private var markers = emptyList<Marker>()

    /**
     * Lets onStateChanged position the camera only for the first marker emission, so later
     * emissions such as zoom-driven updates or a path switch do not move the view.
     */
    private var initialLoad = true

    private var googleMap: GoogleMap? = null
    /**
     * Set by a map tap, a path switch, or a second tap on a marker; once true, onStateChanged
     * stops opening the selected marker's info window.
     */
    private var userMovedCamera = false

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityRouteMap)

        viewModel.routeInfo.observe(this) { onRouteLoaded(it) }
        viewModel.selectedRoute.observe(this) { showPathText(it) }
        viewModel.pathPolylines.observe(this) { onPolylinesLoaded(it) }
        viewModel.markerOptions.observe(this) { onStateChanged(it) }

        pathTextView.setOnClickListener { showPathDialog(it) }
        // If finding the fragment throws, an alert is shown; if the fragment is simply missing,
        // onMapReady never runs and no route is fetched.
        try {
            val mapFragment = supportFragmentManager.findFragmentById(ViewIds.mapFragment) as SupportMapFragment?
            mapFragment?.getMapAsync(this)
        } catch (e: Exception) {
            showAlertDialog()
        }
        pathTextView.setBackgroundColor(SettingsHelper(this).appColorLight)

        // The key must match the one given to ChoiceDialog.Builder in showPathDialog, or
        // selections never arrive.
        supportFragmentManager.setFragmentResultListener("dialog_action_path_select", this) {
            onPathSelected(it)
        }
    }

    private fun initRoute() {
        pathTextView.visibility = View.GONE

        // For example, an extra of 42 gives 42; a missing extra gives -1, so the stop's routeKey
        // is used; with no stop either it stays -1 and nothing is fetched.
        val routeKey =
            intent.getIntExtra("routeKey", -1)
                .takeIf { it != -1 }
                ?: stop?.routeKey
                ?: -1
        if (routeKey != -1) viewModel.fetchRouteInfo(routeKey)
    }

    private fun onRouteLoaded(route: Route) {
        setActionBarTitle(route.routeName)

        // A stop launch selects the stop's own path; otherwise the first path is used, and an
        // empty pathList returns without selecting, leaving the path text hidden.
        if (stop != null) {
            viewModel.selectRoute(stop!!.pathId)
        } else {
            viewModel.selectRoute(route.pathList.getOrNull(0)?.pathId ?: return)
        }
    }

    private fun showPathText(path: Path2) {
        pathTextView.text = path.pathName
        pathTextView.visibility = View.VISIBLE
    }

    private fun onPolylinesLoaded(polylines: List<PathPolyline>) {
        drawPolylines(polylines)
    }

    /**
     * Markers are rebuilt on every emission before the camera logic, so moveCameraToStop and
     * showInfoWindow index into the new list.
     */
    private fun onStateChanged(state: RouteMapMarkerOptions) {
        updateMarkers(state.markerOptions)

        if (initialLoad) {
            initialLoad = false

            // With a located stop the camera zooms onto that marker; without one it fits all stops
            // in view.
            when (state.locateMarkerIndex) {
                null -> fitBoundsToStops()
                else -> moveCameraToStop(state.locateMarkerIndex)
            }
        }

        // Set up located marker
        if (!userMovedCamera) {
            // The index saved by the last marker tap wins over the view model's selected index;
            // when both are null nothing is opened.
            val index = viewModel.savedIndex
                ?: viewModel.getSelectedMarkerIndex()
                ?: return
            markers.getOrNull(index)?.showInfoWindow()
        }
    }

    private fun showPathDialog(anchor: View) {
        val route = viewModel.routeInfo.value ?: return

        // Items follow pathList order, so the chosen index maps straight back to a path in
        // onPathSelected.
        val dialog = ChoiceDialog.Builder("dialog_action_path_select")
            .setItems(route.pathList.map { path -> path.pathName as CharSequence }.toTypedArray())
            .build()
        showDialogFragment(dialog, "path_dialog")
    }

    private fun onPathSelected(data: Bundle) {
        // Falls back to index 0, the first path, when the result carries no selection.
        val index = ChoiceDialog.getSingleSelectionResult(data, 0)
        val route = viewModel.routeInfo.value ?: return
        val pathId = route.pathList.getOrNull(index)?.pathId ?: return

        // A path switch counts as user movement, so the new markers do not reopen an info window.
        userMovedCamera = true
        viewModel.selectRoute(pathId)
    }

    @Override
    override fun onResume() {
        super.onResume()

        yi13nSendScreenView(Screen.RouteStopMap) {
            setSpaceId(SpaceId.RouteStopMap)
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        // The my-location layer is enabled only after this runtime check, which is why the lint
        // warning is suppressed.
        if (LocationHelper.hasLocationPermission(this@RouteMapActivity)) {
            googleMap.isMyLocationEnabled = true
        }

        googleMap.setInfoWindowAdapter(MarkerInfoAdapter())

        val settings = googleMap.uiSettings
        if (settings != null) {
            settings.setAllGesturesEnabled(true)
            settings.isMapToolbarEnabled = false
            settings.isMyLocationButtonEnabled = true
            settings.isZoomControlsEnabled = true
            settings.isTiltGesturesEnabled = true
        }

        //Set a callback keeping track of the zoom level of the map
        googleMap.setOnCameraIdleListener { onCameraIdle() }
        // Any tap on the map counts as the user taking over the camera.
        googleMap.setOnMapClickListener { onMapClick(it) }
        googleMap.setOnMarkerClickListener { onMarkerClick(it) }

        //Finish initialization
        initRoute()
    }

    /**
     * Each time the camera settles, its zoom is passed to the view model.
     */
    private fun onCameraIdle() {
        val cameraPosition = googleMap?.cameraPosition ?: return

        val zoom = cameraPosition.zoom
        viewModel.setZoomLevel(zoom)
    }

    private fun onMapClick(it: LatLng) {
        userMovedCamera = true
    }

    /**
     * userMovedCamera becomes true only when the tapped marker's window was already open, i.e. on
     * a second tap; returning false keeps the map's default click handling.
     */
    private fun onMarkerClick(marker: Marker): Boolean {
        userMovedCamera = marker.isInfoWindowShown
        marker.showInfoWindow()
        // indexOf gives -1 for an unknown marker, which getOrNull later treats as no index.
        viewModel.savedIndex = markers.indexOf(marker)
        return false
    }

    /**
     * Each path is drawn 8dp wide in one fixed opaque colour; nothing is drawn before the map is
     * ready.
     */
    private fun drawPolylines(polylines: List<PathPolyline>) {
        val googleMap = googleMap ?: return

        val thickness = dipToIntPx(8)
        for (p in polylines) {
            val options = PolylineOptions().zIndex(0f).width(thickness.toFloat()).color(0xff00FFFF.toInt())

            options.addAll(p.coords)
            googleMap.addPolyline(options)
        }
    }

    /**
     * Old markers are removed first so only one set is ever shown.
     */
    private fun updateMarkers(markerOptions: List<MarkerOptions>) {
        val googleMap = googleMap ?: return

        // Clear all previous markers
        for (marker in markers) {
            marker.remove()
        }

        // Set up new markers
        markers = markerOptions.mapNotNull { options ->
            googleMap.addMarker(options)
        }
    }

    /**
     * Fit google map zoom & pan to the given stops
     */
    private fun fitBoundsToStops() {
        // Only stops inside MapBounds.bounds are fitted; with none, the camera is left alone,
        // since LatLngBounds.Builder.build throws when nothing was included.
        val googleMap = googleMap ?: return
        val builder = LatLngBounds.Builder()

        val options = viewModel.markerOptions.value?.markerOptions
        var included = false

        options
            ?.filter { option -> MapBounds.bounds.contains(option.position) }
            ?.forEach { marker ->
                builder.include(marker.position)
                included = true
            }

        if (!included) return
        val bounds = builder.build()
        // The 36 is padding in pixels around the fitted bounds.
        googleMap.moveCamera(CameraUpdateFactory
            .newLatLngBounds(bounds, 36))
    }

    /**
     * Centres on the marker at zoom 18; an index beyond the marker list is ignored.
     */
    private fun moveCameraToStop(markerIndex: Int) {
        val googleMap = googleMap ?: return
        val marker = markers.getOrNull(markerIndex) ?: return

        val cameraPosition = CameraPosition.Builder()
            .target(marker.position)
            .zoom(18f)
            .build()
        val update = CameraUpdateFactory.newCameraPosition(cameraPosition)

        googleMap.moveCamera(update)
    }

    /**
     * Returning null from getInfoWindow keeps the map's default window frame, filled with the text
     * view from getInfoContents.
     */
    private inner class MarkerInfoAdapter : GoogleMap.InfoWindowAdapter {

        @Override
        override fun getInfoContents(marker: Marker): View {
            // The view shows only the marker title, styled with the given text appearance.
            return AppCompatTextView(this@RouteMapActivity).also { view ->
                view.text = marker.title
                TextViewCompat.setTextAppearance(view, StringIds.markerInfoText)
            }
        }

        @Override
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }
    }
}
