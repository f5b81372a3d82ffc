package com.quatador.mobile.client.android.abu.bus.railway

import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.base.BaseActivity
import app.coroutines.AppDispatchers
import kotlinx.coroutines.launch
import app.location.LocationHelper
import app.railway.RailType
import app.railway.RailwayViewModel
import app.railway.RefreshController
import rail.screen
import app.settings.SettingsHelper
import app.util3.keepScreenOn
import app.util3.requestPermissions
import app.util3.yi13nSendScreenView

class HighSpeedRailActivity : BaseActivity() {

    companion object {
        /**
         * Null coordinates are stored as null extras, which onCreate reads back as NaN through its
         * default value.
         */
        fun start(context: Context, latitude: Double?, longitude: Double?) {
            val intent = Intent(context, HighSpeedRailActivity::class.java)
            intent.putExtra("longitude", longitude)
            intent.putExtra("latitude", latitude)
            context.startActivity(intent)
        }
    }

    private lateinit var settingsHelper: SettingsHelper

    private lateinit var refreshController: RefreshController

    private val viewModel by viewModels<RailwayViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NaN marks a coordinate that was not passed; for example, start(context, null, null)
        // gives NaN for both.
        val latitude = intent?.getDoubleExtra("latitude", Double.NaN) ?: Double.NaN
        val longitude = intent?.getDoubleExtra("longitude", Double.NaN) ?: Double.NaN
        var local: Location? = null
        // Permissions are requested only when both coordinates are missing; otherwise the passed
        // point becomes the starting location.
        if (latitude.isNaN() && longitude.isNaN()) {
            requestPermissions()
        } else {
            local = Location("busStopLocation").apply {
                this.latitude = latitude
                this.longitude = longitude
            }
        }
        // The controller gets the start location (possibly null), a lambda that fetches the
        // current device location on demand, and selectHighSpeed as the callback that loads rail
        // data.
        refreshController = RefreshController(
            local,
            {
                val locationResult =
                    LocationHelper.getLocation(false, "railway", context = applicationContext)
                locationResult?.getLocation()
            },
            ::selectHighSpeed,
        )

        keepScreenOn()
        settingsHelper = SettingsHelper(this)
        // Expired train data is cleared before the UI first observes the view model.
        viewModel.clearExpiredTrainData(this)
        setContent {
            val refreshTime = refreshController.refreshTime.collectAsStateWithLifecycle()
            val uiStateLiveData = viewModel.uiStateLiveData.observeAsState()
            val appColorDark = settingsHelper.appColorDarkFlow.collectAsStateWithLifecycle()
            val appColorLight = settingsHelper.appColorLightFlow.collectAsStateWithLifecycle()
            val localeCode = settingsHelper.localeFlow.collectAsStateWithLifecycle()
            // Keying remember on the activity keeps the same lambda across recompositions, and the
            // lambda reads the controller's location only when it is called.
            val getCurrentLocation = remember(this@HighSpeedRailActivity) { { refreshController.location } }
            val refreshLocation = remember(this@HighSpeedRailActivity) {
                {
                    // The refresh runs on the IO dispatcher in lifecycleScope, so it is cancelled
                    // when the activity is destroyed.
                    lifecycleScope.launch(AppDispatchers.io()) {
                        refreshController.refreshData()
                    }
                    // Returning Unit makes this a () -> Unit lambda instead of one that returns
                    // the launched Job.
                    Unit
                }
            }
            screen(
                refreshTime,
                uiStateLiveData,
                getCurrentLocation,
                appColorDark,
                appColorLight,
                refreshLocation,
                localeCode,
            )
        }
        lifecycleScope.launch {
            // The block runs again on every resume and is cancelled when the activity leaves
            // RESUMED, so refreshIfNeed is checked each time the screen returns to the foreground.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                refreshController.refreshIfNeed()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with registerListeners in onResume, so the settings flows receive updates
        // only while the activity is resumed.
        settingsHelper.unregisterListeners()
    }

    override fun onResume() {
        super.onResume()
        // A screen view is sent on every resume, and the callback tags it with the high-speed rail
        // space id.
        yi13nSendScreenView(screen = Screen.HSRSchedule, ::trackHighSpeedRailScreen)
        settingsHelper.registerListeners()
    }

    private fun selectHighSpeed() {
        viewModel.fetchData(RailType.HIGHSPEED)
    }

    private fun trackHighSpeedRailScreen(screenView: ScreenView) {
        screenView.setSpaceId(SpaceId.HighSpeedRailSchedule)
    }
}
