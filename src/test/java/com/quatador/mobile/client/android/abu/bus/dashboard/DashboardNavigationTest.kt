/*
 * Checks that each ActivityNavigator entry point, called from a running SplashActivity, starts the
 * screen class expected for it. The test binds the podcast service and builds the splash activity
 * through Robolectric's full lifecycle. It then pairs each navigator call with a fully qualified
 * class name and invokes them one by one. After each call it reads the started intent from the
 * activity's shadow. The class names are built from the two package prefixes in the companion, and
 * TransitServer.url is read once in class setup before any test runs.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class DashboardNavigationTest {

    @Test
    fun everyNavigatorEntryStartsItsScreen() {
        // The binding is made before the splash activity is built, so the activity's setup already
        // runs with it in place.
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val navigator = ActivityNavigator()
        // Each pair holds a function that takes the launching activity and the class name it must
        // start; openBrowser needs more arguments, so it is wrapped in a lambda to fit the
        // (Activity) -> Unit shape.
        val entries: List<Pair<(Activity) -> Unit, String>> = listOf(
            navigator::openTrainSchedule to "$BUS.railway.TrainScheduleHomeActivity",
            navigator::openHighSpeedRail to "$BUS.railway.HighSpeedRailActivity",
            navigator::openDirections to "$BUS.directions.DirectionsActivity",
            navigator::openMelmeNia to "$BUS.melmenia.MelmeNiaActivity",
            navigator::openSettings to "$BUS.settings.SettingsActivity",
            navigator::openTracker to "$BUS.tracker.compose.TrackerActivity",
            navigator::openFavorites to "$BUS.favorites.FavoritesActivity",
            navigator::openMetro to "$TRANSIT.metro.MetroActivity",
            { a: Activity -> navigator.openBrowser(a, "", "https://example.org/", true) } to "$BUS.browser.BrowserActivity",
            navigator::openTrip to "$BUS.trip.TripActivity",
            navigator::openBreakingNews to "$BUS.breakingnews.BreakingNewsActivity",
            navigator::openBike to "$TRANSIT.bike.BikeActivity",
            navigator::openRouteSearch to "$TRANSIT.search.RouteSearchComposeActivity",
            navigator::openNearby to "$BUS.nearby.NearbyActivity",
        )
        for ((open, screen) in entries) {
            open(activity)
            // nextStartedActivity consumes a started intent from the shadow, so with one start per
            // call each pass reads the intent its own call added; a call that starts nothing
            // yields null and fails the comparison.
            assertEquals(screen, shadowOf(activity).nextStartedActivity?.component?.className)
        }
    }

    companion object {
        /**
         * Two prefixes are needed because some screens live under the transit package rather than
         * the bus one.
         */
        private const val BUS = "com.quatador.mobile.client.android.abu.bus"
        private const val TRANSIT = "com.quatador.mobile.client.android.transit.bus"

        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // The body only reads the property, and JUnit runs it once before any test in the
            // class.
            TransitServer.url
        }
    }
}
