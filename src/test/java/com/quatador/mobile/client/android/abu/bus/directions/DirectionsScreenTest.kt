/*
 * Exercises the directions screen through its UI. The tests cover the origin map button leading to
 * the place picker and a geocoded address, and a route header opening DirectionsMapActivity with
 * its step list. They also cover selection highlighting in that list and cancellation of a
 * nearby-place search that never succeeds. openDirections builds the splash activity, lets the
 * navigator start directions, and takes the started intent. It tears the splash down and
 * relaunches the intent through ActivityScenario. Class setup reads TransitServer.url and points
 * maps.server.url at a rail_server.py stub. The NamingGeocoder shadow applies only to the test
 * that asks for it through @Config.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import apilog.ApiLogger
import app.dashboard.ActivityNavigator
import app.location.LocationHelper
import app.map.PlaceData
import app.model.MapFeature
import app.place.SelectedPlace
import app.resources2.R
import app.resources2.ResourceIds
import app.resources2.ViewIds
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.place.NearbyPlaceFetcher
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DirectionsScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun bindPodcastService() {
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    private fun openDirections(): DirectionsActivity {
        val dashboard = Robolectric.buildActivity(SplashActivity::class.java).setup()
        ActivityNavigator().openDirections(dashboard.get())
        val intent = shadowOf(dashboard.get()).nextStartedActivity
        // The splash is taken through pause, stop and destroy before directions launches, so only
        // the directions screen is left running.
        dashboard.pause().stop().destroy()
        lateinit var screen: DirectionsActivity
        // In Robolectric onActivity runs before launch returns, so the lateinit is set by the time
        // it is returned; otherwise reading it would throw.
        ActivityScenario.launch<DirectionsActivity>(intent).onActivity { screen = it }
        return screen
    }

    /**
     * ViewModelProvider with the activity as owner returns the instance the screen itself uses, so
     * the tests read and set the screen's own state.
     */
    private val DirectionsActivity.viewModel get() = ViewModelProvider(this)[DirectionsViewModel::class.java]

    /** Robolectric's Geocoder knows no addresses; this one names each position by its coordinates. */
    @Implements(Geocoder::class)
    class NamingGeocoder {
        /**
         * Replaces Geocoder.getFromLocation while the shadow is active, always returning a single
         * address whose first line comes from name(), whatever maxResults asks for.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(java.util.Locale.US).apply { setAddressLine(0, name(latitude, longitude)) })

        companion object {
            // Four decimals in the US locale, so 25.05, 121.52 gives "25.0500 N 121.5200 E"; the
            // test builds its expected text with this same function.
            fun name(latitude: Double, longitude: Double) = "%.4f N %.4f E".format(java.util.Locale.US, latitude, longitude)
        }
    }

    @Test
    @Config(shadows = [NamingGeocoder::class])
    fun originMapButtonOpensThePickerThatReturnsTheMapCentre() {
        val screen = openDirections()
        // useUnmergedTree finds tagged nodes even inside merged semantics, and the first match is
        // the one the test takes as the origin field's map button.
        rule.onAllNodesWithTag("placeview_map", useUnmergedTree = true)[0].performClick()
        // The recorded start keeps the intent that later builds the picker and carries its result
        // back.
        val pick = shadowOf(screen).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, pick.intent).setup().get()
        // Choosing the current place makes the picker set its result.
        rule.onNodeWithText(picker.getString(R.string.place_picker_current_place)).performClick()

        // The picker's own contract parses its result code and data, the same way the directions
        // screen would receive them.
        val result = PlacePickerActivity.PlacePickerContract().parseResult(shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The expected centre is whatever LocationHelper reports as the last location, or its
        // default.
        val centre = LocationHelper.getLastLocationOrDefault()
        assertEquals(PlacePickerActivity.PlacePickerResult.LatLngResult(LatLng(centre.latitude, centre.longitude)), result)

        // Back on directions, the centre is looked up and its address fills the origin field.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The expected address comes from the shadow geocoder's formatting of the centre.
        val address = NamingGeocoder.name(centre.latitude, centre.longitude)
        // The effect starts on a Compose frame and resumes there after the lookup, so Compose is idled until then.
        StubServers.waitFor("the picked address") {
            // Each poll lets Compose go idle before srcPlace is read.
            rule.waitForIdle()
            screen.viewModel.srcPlace.value.displayText == address
        }
        rule.onNodeWithText(address).assertExists()
    }

    @Test
    fun routeHeaderOpensItsStepsOnTheMap() {
        val screen = openDirections()
        val viewModel = screen.viewModel
        rule.runOnIdle {
            // Both places are set inside runOnIdle, so the changes land while Compose is idle.
            viewModel.setSrcPlace(SelectedPlace.UserPlace(PlaceData.create("Home", "", "", 25.05, 121.52), "Home"))
            viewModel.setDstPlace(SelectedPlace.UserPlace(PlaceData.create("Work", "", "", 24.80, 120.97), "Work"))
        }
        // The swap button, then the search button.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[1].performClick()
        // The routes come from the rail stub.
        StubServers.waitFor("routes") { viewModel.uiState.value.route.isNotEmpty() }
        val route = viewModel.uiState.value.route.first()
        // The route header shows route.timeRange(), so clicking that text opens the map screen.
        rule.onNodeWithText(route.timeRange()).performClick()

        // The map activity is built from the intent the directions screen started.
        val map = Robolectric.buildActivity(DirectionsMapActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val rows = map.findViewById<RecyclerView>(ViewIds.elementList)
        assertEquals("Directions map", map.supportActionBar?.title)
        // Only map elements with a title are expected to become rows.
        val labels = route.mapElements.map { it.title }.filter { it.isNotEmpty() }
        assertEquals(labels.size, rows.adapter!!.itemCount)
        assertEquals(labels.first(), rows.getChildAt(0).findViewById<TextView>(ViewIds.elementDescription).text.toString())
    }

    @Test
    fun aTappedStepIsShownSelected() {
        // Two features are built by hand and bundled with createBundle, so the map screen can be
        // built without a fetch.
        val steps = arrayListOf(MapFeature("Board at Taipei Station", 0, 121.517, 25.048), MapFeature("Alight at Banqiao", 0, 121.463, 25.014))
        val intent = Intent(ApplicationProvider.getApplicationContext(), DirectionsMapActivity::class.java).putExtras(DirectionsMapActivity.createBundle(steps))
        val rows = Robolectric.buildActivity(DirectionsMapActivity::class.java, intent).setup().get().findViewById<RecyclerView>(ViewIds.elementList)

        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Advancing the clock by a second runs posted and delayed work before the backgrounds are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // createdFromResId shows which drawable resource each row's background came from: row 0
        // unselected, the tapped row 1 selected.
        assertEquals(listOf(ResourceIds.elementBackground, ResourceIds.elementBackgroundSelected),
            (0..1).map { shadowOf(rows.findViewHolderForAdapterPosition(it)!!.itemView.background).createdFromResId })
    }

    @Test
    fun aNearbySearchWhoseEveryAttemptFailsEndsWhenCancelled() = runBlocking {
        // Without a location every attempt fails, so the search keeps retrying until it is cancelled.
        val search = CoroutineScope(Dispatchers.IO).launch {
            // Running on the IO dispatcher keeps the search off runBlocking's thread, so it keeps
            // running while the test delays.
            NearbyPlaceFetcher().fetchNearbyPlaces(null, ApiLogger(ApplicationProvider.getApplicationContext()))
        }
        delay(1500)
        // The search runs for 1.5 seconds before it is cancelled.
        search.cancel()

        // withTimeoutOrNull gives null if join does not finish within 3 seconds, so a non-null
        // result shows that the search ended after the cancel.
        assertTrue(withTimeoutOrNull(3000) { search.join() } != null)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            TransitServer.url
            // Maps requests go to the same rail stub that the fetch tests use.
            System.setProperty("maps.server.url", StubServers.start("rail_server.py") + "/")
        }
    }
}
