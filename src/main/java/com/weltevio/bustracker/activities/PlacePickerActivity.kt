/*
 * Lets the user pick a place on a Google map and hands it back to the launching fragment as the
 * activity result. The default place from the launch intent fills the bottom sheet and sets the
 * first camera position. The first camera idle then starts a background stop search, and its
 * results become both map markers and list rows, limited to the visible region. Tapping a marker
 * or a map point of interest shows that place in the sheet, while panning shows a nameless place
 * at the map center. Choosing the sheet header or a list row finishes with that place.
 */
package com.weltevio.bustracker.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.libraries.places.api.model.Place
import com.weltevio.bustracker.activities.base.BaseActivity
import com.weltevio.bustracker.data.NetworkResult
import com.quatador.mobile.client.android.abu.bus.place.PlaceItem
import com.weltevio.bustracker.model.PlaceSearchResponse
import com.weltevio.bustracker.model.StopItem
import com.weltevio.bustracker.util.LocationHelper
import com.weltevio.bustracker.util.NearbyApiClient
import com.quatador.mobile.client.android.abu.bus.ui.placepicker.PlacePickerLayout
import com.quatador.mobile.client.android.abu.bus.ui.placepicker.PlacesAdapter
import nexti.android.bustaipei.R
import shared.app.core.common.lib.main.bus.framework.insights.tracking.params.TrackingPage
import shared.app.core.common.lib.main.bus.framework.insights.tracking.params.TrackingScreen
import shared.app.core.common.lib.main.bus.framework.utils.AppInfo
import shared.app.core.common.lib.main.bus.framework.utils.extensions.createToolbarBackground
import shared.app.core.common.lib.main.bus.framework.utils.extensions.logEvent
import shared.app.core.common.lib.main.bus.framework.utils.extensions.logScreen
import shared.app.core.common.lib.main.bus.framework.utils.extensions.showMapError
import shared.app.core.common.lib.main.bus.framework.utils.network.ApiRequestContext
import shared.app.core.common.lib.main.bus.nearby.NearbySearchTask
import com.weltevio.bustracker.activities.PlacePickerCallbacks
import kotlin.math.abs
import kotlin.math.min

/**
 * Implements the map callback interfaces itself, so onMapReady can pass this one object to the map
 * for every callback it needs.
 */
class PlacePickerActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.c_3, GoogleMap.k,
    GoogleMap.d_2, GoogleMap.e_2, GoogleMap.m, OnPlacesSheetOpenedListener, PlacePickerCallbacks {
    private val mapKey: String by lazy {
        getString(R.string.map_key)
    }
    private var map: GoogleMap? = null

    private lateinit var placePickerLayout: PlacePickerLayout
    private lateinit var placeMarker: View
    private lateinit var searchNearByButton: Button
    private lateinit var placesAdapter: PlacesAdapter

    /**
     * Markers this activity has added for search results or tapped places; onNearbyResult clears
     * it, and showPlaceOnMap drops the entry for a place that is being shown again.
     */
    private val markers: MutableList<Marker> = ArrayList()
    private var searchTask: NearbySearchTask? = null
    /**
     * Set just before showPlaceOnMap animates the camera, so the next onCameraIdle does not
     * replace the shown place with a nameless center place; that idle, or a pan, clears it again.
     */
    private var ignoreCameraMove = false
    /**
     * True until the first search is started from onCameraIdle or the search button; it is passed
     * as firstSearch so only that search highlights the default place.
     */
    private var awaitingInitialCameraMove = true
    private val pickerType: TrackingPage =
        TrackingPage.SpacePicker
    /**
     * onCameraIdle does nothing at all while this is null.
     */
    private val versionName: String? by lazy { AppInfo.getVersionName(packageManager, packageName) }
    private val defaultVersion: String by lazy { "1.0.0" }

    private fun getPlaceFromIntent(): Place {
        val intent = intent
        val extras = intent.extras
        // Throws if the intent has no extras or no Place under defaultLocationKey, so the activity
        // must be started through launch.
        return extras!!.getParcelable(defaultLocationKey)!!
    }

    /**
     * Exactly one of the two result keys is written, and callers read it back with getResultPlace
     * or getResultLocation.
     */
    private fun setResultAndFinish(place: Place, map: GoogleMap) {
        val resultIntent = Intent()
        // A named place goes back as the whole Place; a nameless one, such as a dropped pin at the
        // map center, goes back only as its coordinates.
        if (!TextUtils.isEmpty(place.name)) {
            resultIntent.putExtra(resultAutocompleteKey, place)
        } else {
            resultIntent.putExtra(resultLocationKey, place.latLng)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Any marker already shown for the same place id is removed from the list, and a new one is
     * added and selected, so the place ends up with a single selected marker.
     */
    private fun showPlaceOnMap(place: Place, animated: Boolean = false) {
        val it = markers.iterator()
        while (it.hasNext()) {
            val marker = it.next()
            val placeOfMarker = getMarkerPlace(marker)
            if (placeOfMarker?.id == place.id) {
                marker.f()
                it.remove()
            } else if (isTemporary(marker)) {
                marker.f()
            } else {
                // All other non-temporary markers go back to the unselected look, which leaves
                // only the new marker highlighted.
                resetMarker(marker)
            }
        }
        val marker: Marker? = addPlaceMarker(map, place, animated)
        if (marker != null) {
            selectMarker(marker)
        }
        // Hides the fixed center pin because the selected marker now marks the place.
        placeMarker.visibility = View.GONE
        placePickerLayout.showPlace(getPlaceKey(place), place)
        // The camera animation below ends in onCameraIdle, and this flag makes that idle keep the
        // place just shown instead of replacing it.
        ignoreCameraMove = true
        if (place.latLng != null) {
            map?.animateCamera(CameraUpdateFactory.newLatLng(place.latLng), 300, null)
        }
    }

    private fun moveCameraToDefault(map: GoogleMap) {
        val defaultLatLng = getPlaceFromIntent().latLng
        if (defaultLatLng != null) {
            map.l(
                CameraUpdateFactory.newLatLng(
                    defaultLatLng
                )
            )
        }
    }

    /**
     * Cancels any running search first, so only the newest task can deliver results.
     */
    private fun searchNearby(map: GoogleMap, firstSearch: Boolean) {
        searchTask?.cancel(true)
        val visibleRegion = map.projection.visibleRegion
        val arr = FloatArray(1)
        Location.distanceBetween(
            visibleRegion.latLngBounds.a.latitude,
            visibleRegion.latLngBounds.a.longitude,
            visibleRegion.latLngBounds.b.latitude,
            visibleRegion.latLngBounds.b.longitude,
            arr
        )
        // Half of the visible diagonal, with the diagonal capped at 50 km
        val radius = min(50000, abs(arr[0]).toInt()) / 2
        // The task fetches stops around the camera target, while the map center stored below is
        // what onCameraIdle compares against to decide whether to offer a new search.
        val cameraPosition = map.cameraPosition
        val target = LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
        searchTask = PlacesSearchTask(target, radius, this, firstSearch)
        with(searchTask!!) {
            val center = getMapCenter(map)
            // With no center available the stored search center falls back to 0,0, which puts the
            // next camera center far from it and so shows the search button.
            setSearchCenter(center?.latitude ?: 0.0, center?.longitude ?: 0.0)
            execute()
        }
    }

    /**
     * Wraps the tapped point of interest in a Place with its name, id and position, and shows it
     * with an animated marker.
     */
    override fun R(poi: PointOfInterest) {
        val place = Place.builder().setName(poi.name).setId(poi.placeId).setLatLng(poi.latLng).build()
        showPlaceOnMap(place, true)
        logEvent("route_planning_spot_map_poi") {
            setPage(pickerType)
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        logEvent("route_planning_spot_map") {
            setPage(pickerType)
        }
        val place = getMarkerPlace(marker)
        if (place != null) {
            showPlaceOnMap(place)
        }
        // Returning true consumes the click, so the map's own marker handling, such as opening an
        // info window, does not run.
        return true
    }

    override fun onResume() {
        super.onResume()
        logScreen(TrackingScreen.PlacePicker) {
            setPage(pickerType)
        }
    }

    override fun S() {
        placePickerLayout.collapse()
    }

    /**
     * Brings back the center pin and clears every marker highlight; the reason argument is not
     * used.
     */
    override fun T(reason: Int) {
        placeMarker.visibility = View.VISIBLE
        markers.forEach { marker ->
            resetMarker(marker)
        }
        hideSearchButton(searchNearByButton)
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        moveCameraToDefault(map)
        map.p(this)
        map.x(this)
        map.r(this)
        map.q(this)
        map.z(this)
    }

    /**
     * Returns early once onDestroy has cleared map, so a result arriving after the activity is
     * gone changes nothing.
     */
    override fun onNearbyResult(result: NetworkResult<PlaceSearchResponse>, firstSearch: Boolean) {
        val map = this.map ?: return
        map.h()
        markers.clear()
        val places: List<PlaceItem>? = result.data?.places
        // A failed request and an empty list both lead to the empty state.
        if (places == null || places.isEmpty()) {
            placesAdapter.setPlaces(emptyList())
            placePickerLayout.showEmpty()
        } else {
            val filteredPlaces = ArrayList<PlaceItem>()
            for (placeItem in places) {
                val latLng: LatLng? = placeItem.place.latLng
                if (latLng != null) {
                    // Keeps only places inside the current visible bounds; a place with no
                    // position is dropped.
                    if (map.projection.visibleRegion.latLngBounds.contains(latLng)) {
                        filteredPlaces.add(placeItem)
                    }
                }
            }
            for (placeItem in filteredPlaces) {
                val marker = addPlaceMarker(map, placeItem.place, false)
                // Stop ids have the form prefix_place_picker:lat,lng from doInBackground, so this
                // match succeeds only when the default place id was built the same way.
                if (firstSearch && placeItem.place.id == getPlaceFromIntent().id) {
                    if (marker != null) {
                        selectMarker(marker)
                    }
                    placeMarker.visibility = View.GONE
                }
            }
            placesAdapter.setPlaces(filteredPlaces)
            placePickerLayout.showResults()
        }
    }

    /**
     * Returns null when map, place or position is missing, or when the map adds no marker; only
     * markers that were really added go into the list.
     */
    private fun addPlaceMarker(map: GoogleMap?, place: Place?, animated: Boolean = false): Marker? {
        if (map != null && place != null && place.latLng != null) {
            val markerOptions = MarkerOptions()
            markerOptions.position(place.latLng!!).j1(place.name).O0(false).k1(true)
            val marker = map.addMarker(markerOptions)
            if (marker != null) {
                resetMarker(marker)
                setMarkerPlace(marker, place)
                setMarkerAnimated(marker, animated)
                markers.add(marker)
                return marker
            }
        }
        return null
    }

    override fun onCameraMoveStarted() {
        placePickerLayout.showLoading()
        hideSearchButton(searchNearByButton)
    }

    /**
     * Searches only when the sheet is really expanded, and it keeps awaitingInitialCameraMove as
     * it is, so the first camera idle still runs its own initial search.
     */
    override fun onPlacesSheetOpened() {
        if (map != null) {
            if (placePickerLayout.isExpanded()) {
                runOnUiThread {
                    searchNearby(map!!, awaitingInitialCameraMove)
                }
            }
        }
    }

    override fun onCameraIdle() {
        if (map != null && versionName != null) {
            // Each idle takes exactly one of three paths: start the initial search, show a
            // nameless place at the center after a user move, or use up the ignore flag once after
            // showPlaceOnMap.
            if (awaitingInitialCameraMove) {
                searchNearby(map!!, awaitingInitialCameraMove)
                awaitingInitialCameraMove = false
            } else if (!ignoreCameraMove) {
                val place: Place = Place.builder().setLatLng(getMapCenter(map!!)).build()
                placePickerLayout.showPlace(getPlaceKey(place), place)
            } else {
                ignoreCameraMove = false
            }
            val cameraCenter = getMapCenter(map!!)
            if (cameraCenter != null && searchTask != null) {
                val cameraCenterLocation = Location("")
                cameraCenterLocation.latitude = cameraCenter.latitude
                cameraCenterLocation.longitude = cameraCenter.longitude
                val lastSearchCenter = Location("")
                lastSearchCenter.latitude = searchTask!!.getSearchLatitude()
                lastSearchCenter.longitude = searchTask!!.getSearchLongitude()
                // The search button appears only when the center is more than 500 m from the last
                // search center; a 600 m pan shows it, and a 200 m pan hides it.
                if (cameraCenterLocation.distanceTo(lastSearchCenter) > 500) {
                    showSearchButton(searchNearByButton)
                } else {
                    hideSearchButton(searchNearByButton)
                }
            } else {
                // Before any search has run, the button is always offered.
                showSearchButton(searchNearByButton)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_picker)
        supportActionBar?.setDisplayOptions(16)

        val defaultPlace = getPlaceFromIntent()

        placePickerLayout = findViewById(R.id.placepicker_layout)
        // Shows the default place in the sheet before the map is ready, so the header can be
        // tapped at once; it does nothing until map is set.
        placePickerLayout.showPlace(getPlaceKey(defaultPlace), defaultPlace)
        placePickerLayout.setHeaderClickListener(object : PlacePickerLayout.OnHeaderClickListener {
            override fun onHeaderClick(place: Place?) {
                if (map != null && place != null) {
                    logEvent("route_planning_spot_this") { setPage(pickerType) }
                    setResultAndFinish(place, map!!)
                }
            }
        })
        placeMarker = findViewById(R.id.place_marker)

        val recyclerView: RecyclerView = placePickerLayout.getRecyclerView()
        recyclerView.layoutManager = LinearLayoutManager(this)
        placesAdapter = PlacesAdapter(object : PlacesAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Position -1 and clicks made before the map is ready are ignored.
                if (map != null && position != -1) {
                    logEvent("route_planning_spot_nearby") {
                        setPage(pickerType)
                    }
                    setResultAndFinish(placesAdapter.getItem(position).place, map!!)
                }
            }
        })
        recyclerView.adapter = placesAdapter
        val background: Drawable = createToolbarBackground(this, null)
        findViewById<View>(R.id.toolbar).background = background
        findViewById<View>(R.id.place_back_to_current).setOnClickListener{
            if (map != null) {
                map!!.l(
                    CameraUpdateFactory.newLatLng(
                        LocationHelper.getCurrentLocation(this@PlacePickerActivity)
                    )
                )
                logEvent("route_planning_spot_current") {
                    setPage(pickerType)
                }
            }
        }
        searchNearByButton = findViewById(R.id.place_search_nearby_button)
        searchNearByButton.setOnClickListener{
            if (map != null) {
                // A manual search also counts as the first search, so the default place can still
                // be highlighted if the user searches before the first idle.
                searchNearby(map!!, awaitingInitialCameraMove)
                awaitingInitialCameraMove = false
                logEvent("route_planning_search_nearby") {
                    setPage(pickerType)
                }
            }
        }
        findViewById<View>(R.id.closeImageView).setOnClickListener {
            onBackPressed()
        }

        // If the map fragment is missing or getMapAsync throws, an error is shown instead of
        // crashing.
        try {
            (supportFragmentManager.findFragmentById(R.id.fragment_map) as SupportMapFragment?)!!.getMapAsync(
                this
            )
        } catch (e: Exception) {
            showMapError(this)
        }
        lifecycle.addObserver(createLifecycleObserver(this, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        searchTask?.cancel(true)
        // Clearing map makes the map-guarded callbacks, including onNearbyResult, do nothing after
        // destroy.
        map = null
    }

    override fun onCameraPanned() {
        // A user pan cancels a pending ignore, so the next idle again shows the center place.
        ignoreCameraMove = false
        showSearchButton(searchNearByButton)
    }

    /**
     * Keeps only the application context, so the background work holds no reference to the
     * activity beyond what NearbySearchTask keeps.
     */
    private class PlacesSearchTask internal constructor(
        private val location: LatLng,
        private val radius: Int,
        activity: PlacePickerActivity,
        firstSearch: Boolean
    ) :
        NearbySearchTask(activity, firstSearch) {
        private val context: Context = activity.applicationContext

        // Retries once a second until the request succeeds
        private fun fetchPlaces(center: LatLng): List<StopItem>? {
            val apiClient = NearbyApiClient()
            var stops: List<StopItem>? = null
            while (stops == null) {
                try {
                    stops = apiClient.findStops(
                        center.longitude,
                        center.latitude, ApiRequestContext(
                            context.applicationContext
                        )
                    )
                } catch (e: Exception) {
                    // On an exception it waits before trying again; if that wait is interrupted,
                    // it sets the interrupt flag again and returns null, which yields an empty
                    // result.
                    try {
                        Thread.sleep(1000L)
                    } catch (ex: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return null
                    }
                }
            }
            return stops
        }

        override fun doInBackground(vararg params: Void): NetworkResult<PlaceSearchResponse> {
            val stops = fetchPlaces(location)
            val places: MutableList<PlaceItem> = ArrayList()
            if (stops != null) {
                for (stop in stops!!) {
                    // The id is built from the coordinates with %f, for example 25.04, 121.5
                    // becomes prefix_place_picker:25.040000,121.500000.
                    val place = Place.builder().setName(stop!!.name)
                        .setLatLng(LatLng(stop!!.lat, stop!!.lng))
                        .setId(String.format("%s%f,%f", "prefix_place_picker:", stop!!.lat, stop!!.lng)).build()
                    val item = PlaceItem(place, "")
                    places.add(item)
                }
            }
            // The error part is always null, so a failed fetch arrives as an empty place list.
            return NetworkResult(PlaceSearchResponse(places), null)
        }
    }

    companion object {
        private val fireCurrentPlaceKey: String =
            "bundle_key_fire_current_place"
        private val requestCodeKey: String = "bundle_key_request_code"
        private val defaultLocationKey: String =
            "bundle_key_default_location"
        private val resultAutocompleteKey: String =
            "bundle_key_result_autocomplete"
        private val resultLocationKey: String = "bundle_key_result_location"

        /**
         * Non-null only when the chosen place had a name.
         */
        fun getResultPlace(intent: Intent): Place? {
            return getParcelableExtra(intent, resultAutocompleteKey)
        }

        /**
         * Non-null only when the chosen place had no name.
         */
        fun getResultLocation(intent: Intent): LatLng? {
            return getParcelableExtra(intent, resultLocationKey)
        }

        private fun <T : Parcelable> getParcelableExtra(intent: Intent, key: String): T? {
            return intent.getParcelableExtra(key)
        }

        /**
         * Returns without starting anything if the fragment is not attached;
         * startActivityFromFragment sends the result to that fragment.
         */
        fun launch(fragment: Fragment, defaultLocation: Place, requestCode: Int, fireRequestAndLog: Boolean) {
            val activity = fragment.activity ?: return
            val intent = Intent(fragment.context, PlacePickerActivity::class.java)
            intent.putExtra(defaultLocationKey, defaultLocation)
            intent.putExtra(requestCodeKey, requestCode)
            intent.putExtra(fireCurrentPlaceKey, fireRequestAndLog)
            activity.startActivityFromFragment(fragment, intent, requestCode)
        }
    }
}
