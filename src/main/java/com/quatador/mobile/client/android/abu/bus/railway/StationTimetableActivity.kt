package com.quatador.mobile.client.android.abu.bus.railway

import adconfig.AdConfig
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import geo.UserLocation
import java.util.Date
import app.location.LocationHelper
import app.railway.RailType
import app.railway.RailwayViewModel
import app.settings.AppEnvironment
import app.train.TrainStation
import app.train.TrainTimetable
import app.util3.getScreenWidthDp
import app.util3.launchSafely
import util.requestPermissionsWithDefaults
import app.util3.startActivitySafely
import util.yi13nSendScreenView

class StationTimetableActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device location is requested only when no target station was passed; a fix found
        // later replaces the shown location with the current one.
        if (targetLocation == null) {
            requestPermissionsWithDefaults {
                lifecycleScope.launchSafely {
                    val provider = LocationHelper.getLocation(false, "railway", applicationContext)?.location
                    provider?.let {
                        userLocation.value = UserLocation.Current(it)
                    }
                }
            }
        }

        userLocation = mutableStateOf(resolveUserLocation())
        // Stale train data is dropped before the first fetch.
        stationViewModel.clearExpiredTrainData(this)
        fetchRailwayData()
        setContent {
            StationTimetableScreen(locationEnabled, userLocation, stationViewModel.uiStateLiveData.observeAsState(), ::fetchRailwayData, timetableViewModel.timetableLiveData.observeAsState(), ::fetchTimetable, ::fetchTimetable, ::onTimetableItemRowClicked)
        }
    }

    private val targetLocation by lazy {
        // A real latitude or longitude never reaches 10000, so the sentinel in either coordinate
        // means no target and the screen falls back to the user's position.
        val latitude = intent?.getDoubleExtra(ARG_LATITUDE, MAGIC_NUM) ?: MAGIC_NUM
        val longitude = intent?.getDoubleExtra(ARG_LONGITUDE, MAGIC_NUM) ?: MAGIC_NUM
        if (latitude == MAGIC_NUM || longitude == MAGIC_NUM) {
            null
        } else Location("targetStationLocation").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
    }

    private val locationEnabled = AppEnvironment.isChinese()

    private lateinit var userLocation: MutableState<UserLocation>

    private val stationViewModel: RailwayViewModel by viewModels()
    private val timetableViewModel: StationTimetableViewModel by viewModels {
        StationTimetableViewModel.Factory(adViewFactory = BusAdViewFactory(this, lifecycle))
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.TrainScheduleV2) {
            spaceId = screenId
        }
    }

    private fun resolveUserLocation(): UserLocation {
        val target = targetLocation
        val lastLocation = LocationHelper.getLastLocation()
        // A given target wins over the last known fix, and the default location is used only when
        // neither exists.
        return when {
            target != null -> UserLocation.Target(target)
            lastLocation != null -> UserLocation.Current(lastLocation)

            else -> UserLocation.Default(LocationHelper.createDefaultLocation())
        }
    }

    private fun fetchRailwayData() {
        // Earlier station state is cleared before fetching again, so a retry starts from an empty
        // state.
        stationViewModel.reset()
        stationViewModel.fetchData(RailType.RAILWAY)
    }

    private fun fetchTimetable(station: TrainStation) {
        // Ads from the previous timetable are released before a new fetch.
        timetableViewModel.releaseAds()
        val currentDate = Date()
        // The ad width leaves 32 dp of the screen width unused, so a 360 dp screen asks for 328 dp
        // ads.
        timetableViewModel.fetchStationTimetable(TrainHelper.formatDay(currentDate), station.stationId, currentDate.time, AdConfig.Placement.TrainTimetable, getScreenWidthDp(this) - 32, MAX_ITEMS)
    }

    private fun onTimetableItemRowClicked(timetable: TrainTimetable) {
        TrainInfoActivity.start(this, timetable.trainId)
    }

    private val screenId = SpaceId.TrainScheduleV2

    companion object {

        // Sentinel coordinate meaning that no target location was given
        private const val MAGIC_NUM = 10000.0

        /**
         * Omitting the coordinates passes the sentinel, so the screen opens on the user's
         * location.
         */
        fun start(context: Context, latitude: Double = MAGIC_NUM, longitude: Double = MAGIC_NUM) {
            val intent = Intent(context, StationTimetableActivity::class.java).apply {
                putExtra(ARG_LATITUDE, latitude)
                putExtra(ARG_LONGITUDE, longitude)
            }
            context.startActivitySafely(intent)
        }

        private const val ARG_LATITUDE = "latitude"
        private const val ARG_LONGITUDE = "longitude"

        private const val MAX_ITEMS = 100
    }
}
