/*
 * Shows a bike-sharing map centered first on a station position passed in the launching intent, or
 * else on the device's last known or default location. The activity builds BikeViewModel from that
 * start location, holds Compose state for the user position and the permission flag, and routes
 * BikeScreen's map events to the view model and to MarkerUtil. A live location is fetched on each
 * resume only when no target position was supplied. onCreate must assign the lateinit states
 * before onResume or a location callback touches them.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.enableLocationIfNeeded
import app.util3.yi13nSendScreenView
import app.bus.repository.BikeStationRepository
import common.FeatureFlags
import markers.MarkerUtil
import geo.LocationUtils
import base.BaseComposeActivity
import tracking.PageName
import tracking.ScreenId
import kotlinx.coroutines.launch

class BikeComposeActivity : BaseComposeActivity() {
    private val viewModel: BikeViewModel by viewModels(
        factoryProducer = { BikeViewModel.Factory(currentLocation, BikeStationRepository(this)) }
    )
    private val isEnabled = FeatureFlags.isEnabled()

    private val targetStationLocation by lazy {
        // -1.0 marks a missing extra, so each coordinate is null unless the caller supplied it,
        // and a Location is built only when both are present.
        val lat = intent?.getDoubleExtra("key_latitude", -1.0).takeIf { it != -1.0 }
        val lng = intent?.getDoubleExtra("key_longitude", -1.0).takeIf { it != -1.0 }
        if (lat != null && lng != null) {
            Location("targetStationLocation").apply {
                latitude = lat
                longitude = lng
            }
        } else null
    }

    /**
     * A getter, so it is re-evaluated on every read: the intent target wins, then the last known
     * fix, then the default, and the factory and onCreate may each see a different fallback.
     */
    private val currentLocation: Location
        get() = targetStationLocation ?: LocationUtils.lastKnownLocation() ?: LocationUtils.defaultLocation()

    /**
     * The fetch runs in lifecycleScope and is cancelled with the activity; a null result leaves
     * the view model and the map position unchanged.
     */
    private fun updateUserLocation() {
        if (targetStationLocation != null) return
        lifecycleScope.launch {
            LocationUtils.fetchLocation(false, "bike", applicationContext)
                ?.location
                ?.let {
                    viewModel.updateLocation(it)
                    // Writing the Compose state recenters the user marker without a new
                    // composition root; it relies on onCreate having initialized userLocation.
                    userLocation.value = LatLng(it.latitude, it.longitude)
                }
        }
    }

    companion object {
        private fun createIntent(context: Context): Intent =
            Intent(context, BikeComposeActivity::class.java)

        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        /**
         * These extras feed targetStationLocation, which also turns off the location prompt and
         * the live updates for this launch.
         */
        fun startWithLocation(context: Context, latitude: Double, longitude: Double) {
            context.startActivity(createIntent(context).apply {
                putExtra("key_latitude", latitude)
                putExtra("key_longitude", longitude)
            })
        }
    }

    private lateinit var markerUtil: MarkerUtil

    private lateinit var userLocation: MutableState<LatLng>

    private lateinit var hasLocationPermission: MutableState<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only enable location if we don't have a target station location (i.e. we didn't launch directly from a station)
        if (targetStationLocation == null) {
            enableLocationIfNeeded(this)
        }
        // initialize Compose states
        val startLatLng = currentLocation.let { LatLng(it.latitude, it.longitude) }
        userLocation = mutableStateOf(startLatLng)
        hasLocationPermission = mutableStateOf(LocationUtils.hasLocationPermission(this))
        // MarkerUtil is seeded with the station selected at creation time; later selections reach
        // it through select and clear.
        markerUtil = MarkerUtil(this, isEnabled, viewModel.currentStation().value)
        setContent {
            val states = viewModel.states().collectAsStateWithLifecycle()
            val currentStation = viewModel.currentStation().collectAsStateWithLifecycle()
            // Clicking a marker clears MarkerUtil's state after the view model records it, and a
            // null station is sent to the view model as id -1.
            BikeScreen(
                userLatLng = userLocation,
                hasLocationPermission = hasLocationPermission,
                cameraPosition = viewModel.cameraPosition().observeAsState(),
                isGmaEnabled = isEnabled,
                getMarkerData = { station, selected ->
                    markerUtil.createMarker(
                        station,
                        selected
                    )
                },
                states = states,
                currentStation = currentStation,
                markerClick = {
                    viewModel.onMarkerClick(it)
                    markerUtil.clear()
                },
                mapLoaded = { stations ->
                    viewModel.onMapLoaded(stations)
                    markerUtil.select(stations)
                },
                mapIdle = { viewModel.onMapIdle() },
                updateMapWidth = { markerUtil.setMapWidth(it.width) },
                updateCurrentStation = { viewModel.updateCurrentStation(it?.id() ?: -1) }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super so marker resources are dropped once the activity is finishing.
        markerUtil.clear()
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(PageName.BikeSharing) {
            setScreenId(ScreenId.BikeSharing)
        }
        updateUserLocation()
        // Re-read on every resume so that a permission granted or revoked while the activity was
        // in the background is reflected on the map.
        hasLocationPermission.value = LocationUtils.hasLocationPermission(this)
    }
}
