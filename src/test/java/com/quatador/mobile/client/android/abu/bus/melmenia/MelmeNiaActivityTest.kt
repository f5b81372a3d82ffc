/*
 * Opens the airport-route screen from the splash screen through ActivityNavigator and waits for
 * the stub transit server's routes. It checks that both airport tabs show and that tapping a route
 * starts RouteActivityV2. The class setup only reads TransitServer.url, and the scenario is closed
 * by use when the block ends.
 */
package com.quatador.mobile.client.android.abu.bus.melmenia

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class MelmeNiaActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The value is discarded; only the read happens here.
            TransitServer.url
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun dashboardEntryShowsTheAirportTabsAndARouteOpensItsPage() {
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
        val start = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ActivityNavigator().openMelmeNia(start)
        // The screen is launched from the intent the navigator made the splash screen start, not
        // built directly.
        ActivityScenario.launch<MelmeNiaActivity>(shadowOf(start).nextStartedActivity).use { scenario ->
            StubServers.waitFor("the airport routes") { compose.onAllNodesWithText("Taoyuan Airport - Taipei Main Station").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Songshan Airport").assertExists()
            compose.onNodeWithText("1819").performClick()
            scenario.onActivity {
                // component is nullable, so a missing component fails the equality rather than
                // throwing.
                assertEquals(RouteActivityV2::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
            }
        }
    }
}
