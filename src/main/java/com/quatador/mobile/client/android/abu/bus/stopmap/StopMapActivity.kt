/*
 * Shows nearby stops as markers on a Google Map and opens a pass-by screen for a tapped stop.
 * onMapReady stores the map, wires the click and camera-idle listeners, centres the camera and
 * observes the view model's stops. Each camera idle asks for stops in the visible area, and
 * updateMarkers reconciles every published list into the markers map. onResume looks up the
 * location and recentres; until onMapReady sets googleMap, camera moves are skipped.
 */
package com.quatador.mobile.client.android.abu.bus.stopmap

import android.annotation.SuppressLint
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.location.LocationHelper
import app.model.TheLocation
import app.util3.applyPushSettings
import app.util3.setActionBarTitleRes
import app.util3.showAlertDialog
import app.util3.yi13nSendScreenView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import kotlinx.coroutines.launch
import stopmap.StopMapViewModel

class StopMapActivity : BaseActivity(), OnMapReadyCallback {

    private val viewModel by viewModels<StopMapViewModel>()

    /**
     * Replaced on every resume with the looked-up location when the result is ValidLocation,
     * otherwise with null. When it is null the camera falls back to
     * LocationHelper.defaultLocation().
     */
    private var lastLocation: Location? = null

    private var googleMap: GoogleMap? = null
    /**
     * Markers on the map, keyed by each stop's cacheKey. Every marker's tag holds the same key,
     * which getMarkerStopId reads back.
     */
    private val markers = mutableMapOf<String, Marker>()
    /**
     * Lazy, so the descriptor is built on first use inside the map callbacks rather than when the
     * activity is constructed.
     */
    private val selectedMarkerIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(R.drawable.marker_selected)
    }
    private val defaultMarkerIcon: BitmapDescriptor by lazy {
        BitmapDescriptorFactory.fromResource(R.drawable.marker_default)
    }

    /**
     * Key of the last clicked marker, used to restore its default icon when another marker is
     * clicked.
     */
    private var selectedStopId: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passby_map)
        setActionBarTitleRes(R.string.passby_actionbar_title)
        // A missing fragment casts to null, and then no map is requested. Any exception here, such
        // as a fragment of another type, shows an alert dialog.
        try {
            val mapFragment = supportFragmentManager
                .findFragmentById(R.id.googlemap) as SupportMapFragment?
            mapFragment?.getMapAsync(this)
        } catch (e: Exception) {
            showAlertDialog()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        map.setOnCameraIdleListener {
            refreshMarkerVisibility(this)
        }
        // The location layer is only enabled when permission is already granted, which is why the
        // MissingPermission lint is suppressed.
        if (LocationHelper.hasLocationPermission(this)) {
            map.isMyLocationEnabled = true
        }
        map.applyPushSettings()
        map.setInfoWindowAdapter(StopInfoWindowAdapter())
        map.setOnInfoWindowClickListener { marker: Marker -> onMarkerInfoClick(this, marker) }
        map.setOnMarkerClickListener { marker: Marker -> onMarkerClick(this, marker) }
        this.googleMap = map
        // Uses a location that onResume may already have stored before the map was ready.
        moveCameraToLocation()
        viewModel.stops.observe(this) { locations: List<TheLocation> ->
            updateMarkers(this, map, locations)
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.NearbyStopsMap) {
            setSpaceId(SpaceId.NearbyStopsMap)
        }
        // Runs in lifecycleScope, so the lookup is cancelled if the activity is destroyed before
        // it completes.
        lifecycleScope.launch {
            updateLocation((LocationHelper.getLocation(false, "stopmap", applicationContext) as? app.location.LocationResult2.ValidLocation)?.getLocation2())
        }
    }

    private fun updateLocation(newLocation: Location?) {
        lastLocation = newLocation
        moveCameraToLocation()
    }

    private fun moveCameraToLocation() {
        val googleMap = this.googleMap ?: return
        val lastLocation: Location = this.lastLocation ?: LocationHelper.defaultLocation()
        val latlng = LatLng(lastLocation.latitude, lastLocation.longitude)
        // Zoom 18 is at least the 16 that refreshMarkerVisibility needs, so the camera idle after
        // this move loads stops.
        val cameraPosition =
            CameraPosition.Builder().target(latlng).zoom(18.0f).build()
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun getMarkerStopId(marker: Marker): String? = marker.tag as? String

    private fun setMarkerStopId(marker: Marker, stopId: String) {
        marker.tag = stopId
    }

    /**
     * Because getInfoWindow always returns a view, the map uses it as the whole window and never
     * calls getInfoContents.
     */
    private inner class StopInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        @SuppressLint("InflateParams")
        override fun getInfoWindow(marker: Marker): View {
            val window = LayoutInflater.from(this@StopMapActivity)
                .inflate(R.layout.custom_info_contents, null)
            val title = window.findViewById<TextView>(R.id.title)
            title?.text = marker.title
            return window
        }

        override fun getInfoContents(marker: Marker): View? = null
    }

    companion object {
        /**
         * Keeps a marker for each stop in locations and drops the rest. Existing markers are taken
         * out of activity.markers and missing ones are added with the default icon. Whatever is
         * left in activity.markers afterwards is removed from the map. Example: markers {A, B} and
         * stops [B, C] keep B, add C and remove A. A kept marker keeps its current icon and title.
         */
        private fun updateMarkers(
            activity: StopMapActivity,
            googleMap: GoogleMap,
            locations: List<TheLocation>
        ) {
            activity.googleMap ?: return
            val toUpdate = HashMap<String, Marker>()
            for (location in locations) {
                val stopId = location.cacheKey
                var addedMarker = activity.markers.remove(stopId)
                if (addedMarker == null) {
                    addedMarker = googleMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(location.lat, location.lon))
                            .title(location.name)
                            .icon(activity.defaultMarkerIcon)
                    )?.also { activity.setMarkerStopId(it, stopId) }
                }
                // addMarker can return null, and such a stop is then not tracked.
                if (addedMarker != null) {
                    toUpdate[stopId] = addedMarker
                }
            }
            for (marker in activity.markers.values) {
                marker.remove()
            }
            activity.markers.clear()
            activity.markers.putAll(toUpdate)
        }

        /**
         * Below zoom 16, for example at 15.5, all tracked markers are removed. At 16 or more the
         * visible bounds go to findNearbyStops, and the result returns through the stops observer.
         */
        private fun refreshMarkerVisibility(activity: StopMapActivity) {
            val googleMap = activity.googleMap ?: return
            val bounds = googleMap.projection.visibleRegion.latLngBounds
            val cameraPosition = googleMap.cameraPosition
            // Stops are only loaded when zoomed in far enough; otherwise existing markers are cleared.
            if (cameraPosition.zoom >= 16f) {
                activity.viewModel.findNearbyStops(bounds)
            } else if (activity.markers.isNotEmpty()) {
                for (marker in activity.markers.values) {
                    marker.remove()
                }
                activity.markers.clear()
            }
        }

        private fun onMarkerInfoClick(activity: StopMapActivity, marker: Marker) {
            val stopName: String = marker.title ?: ""
            val latLng = marker.position
            // PassbyActivity.launch takes longitude before latitude.
            PassbyActivity.launch(stopName, latLng.longitude, latLng.latitude, activity)
        }

        /**
         * Returns false so the map's default marker-click handling still runs after this.
         */
        private fun onMarkerClick(activity: StopMapActivity, marker: Marker): Boolean {
            // If the previously selected marker is no longer in markers, no icon is reset.
            activity.selectedStopId?.let {
                activity.markers[it]
            }?.setIcon(activity.defaultMarkerIcon)
            activity.selectedStopId = activity.getMarkerStopId(marker)
            marker.setIcon(activity.selectedMarkerIcon)
            marker.showInfoWindow()
            return false
        }
    }
}
