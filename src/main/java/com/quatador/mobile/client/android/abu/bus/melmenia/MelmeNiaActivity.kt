/*
 * Shows the airport route pages in a Compose screen and remembers which page the user was on.
 * onCreate observes the view model's routes and seeds the stored tab index from the routes'
 * defaultIndex while it is still -1. Each page change updates selectedRouteId, which onPause
 * writes back to AppPreferences so the next visit opens that page. Tapping a route sends an
 * analytics event tagged with the screen's space id and opens RouteActivityV2 for that route's key
 * and name. onResume logs a screen view.
 */
package com.quatador.mobile.client.android.abu.bus.melmenia

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.melmenia.ComposableSingletons as AirportBusAppBar
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import app.estimation.AppPreferences
import bus.theme.BusTheme
import airport.ui.AirportScreen
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView

class MelmeNiaActivity: BaseActivity() {
    private val viewModel by viewModels<MelmeNiaViewModel>()
    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                Scaffold(topBar = AirportBusAppBar.melmeNiaComposable) { innerPadding ->
                    val routes by viewModel.routes.observeAsState()
                    val prefs = AppPreferences
                    // Fall back to the routes' default tab when no tab index is stored yet
                    if (prefs.melmeNiaTabIndex == -1) {
                        // On a first composition the routes may still be null, so 0 is stored. A
                        // later defaultIndex does not replace it, because the index is then no
                        // longer -1.
                        prefs.melmeNiaTabIndex = routes?.defaultIndex ?: 0
                    }
                    AirportScreen(
                        modifier = Modifier.padding(innerPadding),
                        airports = routes,
                        initialPage = prefs.melmeNiaTabIndex,
                        onPageSelected = { selectedRouteId = it },
                    ) { route ->
                        yi13nSend("melmenia_route_select") {
                            setSpaceId(screen)
                        }
                        RouteActivityV2.start(this@MelmeNiaActivity, route.routeKey, route.routeName)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This is null when no page was selected since the activity was created, and the stored
        // index is then left unchanged.
        selectedRouteId?.also {
            AppPreferences.melmeNiaTabIndex = it
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.MelmeniaRoute) {
            setSpaceId(screen)
        }
    }

    private var selectedRouteId: Int? = null
    private val screen = SpaceId.MelmeniaView
}
