/*
 * Opens the pass-by screen for one stop and waits until every route estimate has left its loading
 * state. It checks the routes and stop count in the view model's state. It then shows the
 * add-all-stops dialog through the view model and confirms it. Finally it reads favorites.xml back
 * and waits for a new group holding every stop. The screen is torn down and the looper idled so no
 * frame is left for the next test.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.collections.toItemList
import app.model.ArrivalStatus
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import favorites.DatabaseContents
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers
import stubs.TransitServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PassbyScreenTest {
    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun routesPassingTheStopComeWithTheirEstimates() {
        val parent = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The coordinates are given longitude first, then latitude, as 121.517 can only be a
        // longitude.
        PassbyActivity.launch("Taipei Main Station", 121.517, 25.0478, parent)
        val screen = Robolectric.buildActivity(PassbyActivity::class.java, shadowOf(parent).nextStartedActivity).setup()
        val state = ViewModelProvider(screen.get())[PassByViewModel::class.java].uiState
        StubServers.waitFor("pass-by estimates") {
            // Waits for a non-empty list in which no estimate is still loading; a null state or
            // list counts as not ready.
            state.value?.stops?.let { s -> s.isNotEmpty() && s.none { it.estimation.status == ArrivalStatus.Loading } } == true
        }
        val stops = state.value!!.stops.map { it.estimation.stop }
        assertEquals(setOf("307", "262", "910"), stops.map { it.routeName }.toSet())
        // Three route names over six stops means at least one route appears at more than one stop.
        assertEquals(6, stops.size)

        val activity = screen.get()
        compose.onNodeWithContentDescription(activity.getString(ResourceIds2.passbySecondaryIconDescription)).assertIsEnabled()
        // The dialog is shown through the view model rather than by tapping, so only its positive
        // button is clicked.
        ViewModelProvider(activity)[PassByViewModel::class.java].showDialog(PassByDialogHolder.DialogState.AddAllStop("Taipei Main Station", stops.toItemList()))
        compose.onNodeWithText(activity.getString(ResourceIds2.addAllStopsPositiveButton)).performClick()
        // Each call builds a new DatabaseContents and loads the file, so the polling below sees
        // writes made since the last poll.
        val groups = { DatabaseContents(activity, File(activity.filesDir, "favorites.xml")).also { it.load(activity) }.favoriteGroups }
        StubServers.waitFor("stops added to a new group") { groups().any { it.name == "Taipei Main Station" } }
        // single() fails if two groups share the name, and the size must match the six stops
        // offered.
        assertEquals(6, groups().single { it.name == "Taipei Main Station" }.getFavorites().size)
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }
}
