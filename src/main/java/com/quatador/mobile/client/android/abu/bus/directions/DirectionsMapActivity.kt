/*
 * Shows MapFeature items on a Google map above a clickable list. onCreate reads the features from
 * the intent extra written by createBundle, keeps only the labelled ones for the list, and
 * requests the map asynchronously. onMapReady stores the map, draws every feature and fits the
 * camera around all of them. Row clicks move the camera only once that stored map exists.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AdConfig
import app.base.BaseActivity
import app.location.LocationHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import app.model.MapFeature
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.util3.applyPushSettings
import app.util3.setActionBarTitleRes
import app.util3.showAlertDialog
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * The activity is used to display a google map with a list of map elements.
 */
class DirectionsMapActivity : BaseActivity(), OnMapReadyCallback {
    override fun createBannerConfig(): AdConfig? = null

    private val recyclerView: RecyclerView by ViewReferenceDelegate(
        ActivityViewReferenceFactory(this)
    ) { findViewById<RecyclerView>(ViewIds.elementList)!! }

    private var googleMap: GoogleMap? = null
    /**
     * elements holds every feature drawn on the map, while listitems is the labelled subset shown
     * as rows. Row numbers therefore follow listitems, not elements.
     */
    private lateinit var elements: List<MapFeature>
    private lateinit var listitems: List<MapFeature>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityDirectionsMap)
        setActionBarTitleRes(ResourceIds2.directionsMapTitle)

        // Load map
        try {
            (supportFragmentManager.findFragmentById(ViewIds.mapFragment) as? SupportMapFragment)?.getMapAsync(this)
        } catch (_: Exception) {
            // Only a thrown exception reaches this dialog. A missing fragment, or one that is not
            // a SupportMapFragment, just makes as? yield null, and then no map is requested.
            showAlertDialog()
        }

        // A missing extra leaves an empty list, so the screen still opens, with no rows and
        // nothing drawn.
        elements = intent.getParcelableArrayListExtra<MapFeature>(BUNDLE_KEY_MAP_ELEMENTS) ?: emptyList()
        // Example: three features, one with an empty label, give two rows numbered 1 and 2, while
        // all three are still drawn in onMapReady.
        listitems = elements.filter { it.label.isNotEmpty() }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Until onMapReady sets googleMap, clicks on rows only select them.
        recyclerView.adapter = ElementAdapter(listitems) { mapElement: MapFeature ->
            val map = googleMap
            if (map != null) {
                // A kind 0 feature is centred on its own coordinates at zoom 16. Every other kind
                // is fitted to the bounds from boundsOf with 36 pixels of padding.
                if (mapElement.kind == 0) {
                    val cameraPositionBuilder = CameraPosition.Builder()
                        .target(LatLng(mapElement.latitude, mapElement.longitude))
                    val position = cameraPositionBuilder.zoom(16f).build()
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(MapFeature.boundsOf(mapElement), 36))
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        // Icons are loaded before any feature is added to the map below.
        MapFeature.loadIcons(this)
        this.googleMap = map
        if (LocationHelper.hasLocationPermission(this)) {
            // My-location is switched on only after this permission check, which is what the
            // MissingPermission suppression relies on.
            map.setMyLocationEnabled(true)
        }
        map.applyPushSettings()
        elements.forEach { e: MapFeature -> e.addTo(map) }
        try {
            // If building the bounds or moving the camera throws, the camera falls back to the
            // first list row when that row is kind 0. Otherwise the camera stays where it is.
            val bound = MapFeature.boundsOfAll(ArrayList(this.elements))
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 36))
        } catch (_: Exception) {
            // Try to zoom into 1st location if possible
            this.listitems.firstOrNull()
                ?.takeIf { it.kind == 0 }
                ?.let { mapElement ->
                    val cameraPositionBuilder = CameraPosition.Builder()
                        .target(LatLng(mapElement.latitude, mapElement.longitude))
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.zoom(16f).build()))
                }
        }
    }

    companion object {
        private const val BUNDLE_KEY_MAP_ELEMENTS = "bundle.key.map.elements"
        /**
         * Callers must merge this bundle into the launching intent's extras, because onCreate
         * reads the list straight from the intent under the same key.
         */
        fun createBundle(elements: ArrayList<MapFeature>): Bundle {
            val bundle = Bundle()
            bundle.putParcelableArrayList(BUNDLE_KEY_MAP_ELEMENTS, elements)
            return bundle
        }
    }
}
