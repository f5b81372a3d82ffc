/*
 * Hosts the train schedule home screen in Compose: a themed scaffold whose top-bar button opens
 * the station timetable and whose body renders TrainScheduleHomeScreen bound to one
 * TrainScheduleHomeViewModel. Clicks from the bar and from the screen are logged as
 * "trainhome_click" events tagged with a feature name, and a screen view is sent on each resume.
 * After setting content, onCreate hands two callbacks to requestPermissions, and each callback
 * ends by giving the view model a location, either a device fix or the default one.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.base.BaseActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import app.bus.style.BusTopAppBar
import bus.theme.BusTheme
import app.location.LocationHelper
import app.railway.TrainScheduleHomeViewModel
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds2
import app.util3.launchActivity
import app.util3.OnLifecycleEvent
import app.util3.requestPermissions
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import kotlinx.coroutines.launch
import railway.ui.TrainScheduleHomeScreen

class TrainScheduleHomeActivity : BaseActivity() {
    /**
     * Attached as the space id of every screen view sent from the resume hook.
     */
    private val screenType: SpaceId = SpaceId.TrainScheduleV2

    /**
     * Scoped to this activity, so the same instance survives configuration changes and is shared
     * by the composed screen and the location callbacks.
     */
    private val viewModel by viewModels< TrainScheduleHomeViewModel>()

    companion object {
        fun launch(context: Context) {
            context.launchActivity(
                Intent(context, TrainScheduleHomeActivity::class.java))
        }
    }

    enum class PickerType {
        None,
        OriginStationPicker,
        DestinationStationPicker,
        StationDataError,
        DateTimePicker,
        TimePicker,
        DeleteHistory,
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            BusTheme {
                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = stringResource(ResourceIds2.train_schedule_title),
                            actions = {
                                IconButton(
                                    onClick = {
                                        sendClickEvent("all_train")
                                        StationTimetableActivity.start(this@TrainScheduleHomeActivity)
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ReceiptLong,
                                        contentDescription = null
                                    )
                                }
                            }
                        )
                    },
                    bottomBar = {}
                ) { innerPadding ->
                    TrainScheduleHomeScreen(
                        modifier = Modifier.padding(innerPadding),
                        viewModel = viewModel,
                        logEvent = { feature ->
                            sendClickEvent(feature)
                        },
                        onSearchClicked = {
                            TrainScheduleResultActivity.start(this, it)
                        }
                    )

                    // Registered inside composition, so the screen view fires on every resume,
                    // including the first display and each return from the timetable or result
                    // activity.
                    doOnResume {
                        yi13nSendScreenView(Screen.TrainScheduleV2) {
                            setSpaceId(screenType)
                        }
                    }
                }
            }
        }

        // Runs after setContent is called, so the view model already exists when either callback
        // delivers a location to it.
        requestPermissions(
            ::onStationsLoaded,
            ::onLocationRequested
        )
    }

    private fun sendClickEvent(feature: String) {
        // Sends one event per click with the feature name under the SLK key; for example, the
        // top-bar button sends "all_train".
        yi13nSend(
            "trainhome_click",
            init = fun ViewEvent.() {
                extras {
                    putFromParamKey(ParamKey.SLK, feature)
                }
            }
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onStationsLoaded(it : List<*>) {
        viewModel.setLocation(LocationHelper.defaultLocation())
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLocationRequested(permissions: List<*>) {
        // The lookup runs in lifecycleScope, so it is cancelled if the activity is destroyed and
        // setLocation is then not reached.
        lifecycleScope.launch {
            val locationResult =
                LocationHelper.getLocation(false, "railway", applicationContext)
            // A null result, or a result without a location, falls back to the default location,
            // so a completed lookup always leaves the view model with some location.
            viewModel.setLocation(locationResult?.getLocation() ?: LocationHelper.defaultLocation())
        }
    }

    @Composable
    private fun doOnResume(
        onResume: () -> Unit
    ) {
        // The when covers every event so it stays exhaustive, but only ON_RESUME triggers the
        // callback; all other events are ignored.
        OnLifecycleEvent { _: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_CREATE,
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                Lifecycle.Event.ON_ANY -> Unit
            }
        }
    }
}
