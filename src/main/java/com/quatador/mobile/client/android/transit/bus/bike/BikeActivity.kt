/*
 * Hosts the bike-sharing map screen in Compose and wires a BikeViewModel, a marker icon factory
 * and Compose states for the user position and permission. Optional latitude and longitude extras,
 * passed through start, pin the screen to a target point. With a target point, the permission
 * request and live location updates are skipped, and that point seeds the view model factory.
 * onCreate sets up the state and the icon factory before setContent, whose callbacks send user
 * actions to the view model and keep the factory's cache and settings in step. onResume sends the
 * screen view and refreshes the location and permission flag.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.bike.BikeStationIconFactory
import app.location.LocationHelper
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.util3.requestPermissionsWithDefaults
import app.util3.yi13nSendScreenView
import androidx.compose.ui.unit.IntSize
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch

class BikeActivity : BaseActivity() {
    /**
     * The factory runs on the first access of viewModel in onCreate, so the seed location is
     * whatever getCurrentLocation returns at that moment.
     */
    private val viewModel: BikeViewModel by viewModels {
        BikeViewModel.BikeViewModelFactory(
            getCurrentLocation(),
            SettingsHelper(this)
        )
    }

    private val targetLocation: Location? by lazy {
        // A value of -1.0 marks a missing extra, so a real coordinate of exactly -1.0 counts as
        // absent. Both coordinates must be present, or there is no target.
        val lat = intent?.getDoubleExtra(KEY_LATITUDE, -1.0).takeIf { it != -1.0 }
        val lon = intent?.getDoubleExtra(KEY_LONGITUDE, -1.0).takeIf { it != -1.0 }
        if(lat != null && lon != null) {
            Location("targetStationLocation").apply {
                latitude = lat
                longitude = lon
            }
        } else null
    }

    private val isFeatureEnabled: Boolean = AppEnvironment.isChinese()

    // Map related
    private lateinit var markerUtil: BikeStationIconFactory
    /**
     * Both states are set in onCreate. onResume writes to them, which relies on onCreate having
     * run first.
     */
    private lateinit var userLocation: MutableState<LatLng>
    private lateinit var hasLocationPermission: MutableState<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Permissions are only requested when no target point was passed in.
        if(targetLocation == null) {
            requestPermissionsWithDefaults()
        }
        // Initialize user location
        val currentLocation = getCurrentLocation()
        userLocation = mutableStateOf(LatLng(currentLocation.latitude, currentLocation.longitude))
        hasLocationPermission = mutableStateOf(LocationHelper.hasLocationPermission(this))

        // The factory starts with the station display value current at this point. Later changes
        // reach it through onChangeStationDisplay.
        markerUtil = BikeStationIconFactory(this, isFeatureEnabled, viewModel.bikeStationFlow.value)
        setContent {
            val bikeMapDisplayLayerState = viewModel.bikeMapDisplayLayerFlow.collectAsStateWithLifecycle()
            val bikeStationDisplayState = viewModel.bikeStationFlow.collectAsStateWithLifecycle()
            val bikeListData = viewModel.bikeData.observeAsState()

            updateBikeScreen(userLocation = userLocation,
                hasLocationPermission = hasLocationPermission,
                bikeListData = bikeListData,
                isFeatureEnabled = isFeatureEnabled,
                getIconDescriptor = { station, isSelected, ->
                    markerUtil.getIcon(
                        station,
                        isSelected
                    )
                },
                mapDisplayLayerState = bikeMapDisplayLayerState,
                stationDisplayState = bikeStationDisplayState,
                onChangeMapDisplay = {
                    viewModel.setBikeMapDisplayLayer(it)
                    markerUtil.clearCache()
                },
                onChangeStationDisplay = {
                    viewModel.setBikeStationDisplay(it)
                    markerUtil.bikeStationDisplay = it
                },
                onRefreshTapped = {
                    viewModel.observeBikeStations()
                }, onMapLoaded = { innerPadding ->
                    markerUtil.maxTextWidth = innerPadding.width
                }, setSelectedStation = {
                    viewModel.selectStation(it?.id ?: -1)
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the cached marker icons when the activity is destroyed.
        markerUtil.clearCache()
    }

    private fun getCurrentLocation(): Location {
        // Fallback order is the target extras first, then the last known location, then the
        // default location.
        return targetLocation ?: LocationHelper.lastLocation ?: LocationHelper.defaultLocation()
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.BikeSharing) { setSpaceId(SpaceId.BikeSharing) }
        updateUserLocation()
        hasLocationPermission.value = LocationHelper.hasLocationPermission(this)
    }

    private fun updateUserLocation() {
        // With a fixed target the user's own position is not tracked.
        if(targetLocation != null) return
        lifecycleScope.launch {
            val result = LocationHelper.getLocation(false, "bike", applicationContext)
            // A null result or location leaves both the view model and userLocation unchanged.
            result?.getLocation()?.let {
                viewModel.updateLocation(it)
                userLocation.value = LatLng(it.latitude, it.longitude)
            }
        }
    }

    companion object {
        private const val KEY_LATITUDE = "key_latitude"
        private const val KEY_LONGITUDE = "key_longitude"

        private fun buildIntent(context: Context): Intent {
            return Intent(context, BikeActivity::class.java)
        }

        fun start(context: Context) {
            context.startActivity(buildIntent(context))
        }

        /**
         * Passing -1.0 for either coordinate makes the activity treat it as having no target.
         */
        fun start(context: Context, latitude: Double, longitude: Double) {
            val intent = buildIntent(context)
            intent.putExtra(KEY_LATITUDE, latitude)
            intent.putExtra(KEY_LONGITUDE, longitude)
            context.startActivity(intent)
        }
    }
}
