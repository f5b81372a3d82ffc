/*
 * Drives the metro screen the way a stop screen opens it: a plain activity calls
 * MetroActivity.launchWithLocation, and the intent recorded on its shadow is used to build
 * MetroActivity. The test then inspects the fragment placed in the fragment container. Before each
 * test the media service is bound and the application is registered as the fallback context before
 * the app environment is initialised. One test checks that the airport line gets the zoomable map
 * with its timetable button. The other checks the Taipei line's SVG map, the station label for the
 * stop, the app bar, and the fare tab that is saved on pause.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.resources2.ViewIds
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import context.ApplicationContextRegistry
import com.quatador.mobile.client.android.transit.bus.ui.view.ZoomImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import stubs.StubServers
import stubs.TransitServer
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class MetroActivityTest {
    companion object {
        @org.junit.BeforeClass
        @JvmStatic
        fun startServer() {
            // The value is not kept; the line is here only for what reading TransitServer.url does
            // before any test in the class runs.
            TransitServer.url
        }
    }

    @org.junit.Before
    fun bindMediaService() {
        podcast2.PodcastServiceBinding.bind(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }

    private val application: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The context is wrapped in a WeakReference and registered before AppEnvironment.init, so
        // it is already in place during that call.
        ApplicationContextRegistry.setFallbackContext(WeakReference(application))
        AppEnvironment.init(application)
    }

    @Test
    fun airportLineOpensItsMapWithTheTimetableButton() {
        val stopScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric does not open the started activity; it records the intent on stopScreen's
        // shadow, and the next line takes it back so MetroActivity is built with exactly the
        // extras this call put in.
        MetroActivity.launchWithLocation(stopScreen, 121.2150, 25.0137, MetroLine.TAOYUAN_AIRPORT)
        val intent = shadowOf(stopScreen).nextStartedActivity
        val activity = Robolectric.buildActivity(MetroActivity::class.java, intent).setup().get()
        // Running the pending main-looper tasks lets work posted during setup finish before the
        // title and fragment are asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Metro", activity.supportActionBar?.title)

        val fragment = activity.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)
        assertTrue(fragment is MetroMapFragment)
        assertEquals(MetroLine.TAOYUAN_AIRPORT, (fragment as MetroFragment).getMetro())
        val view = fragment.requireView()
        assertEquals(ZoomImageView.ViewMode.ASPECT_SCALE, view.findViewById<ZoomImageView>(ViewIds.metro_map_image).viewMode)
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.cta_button).visibility)
        // The test only ends once the loader is gone, so it fails if the map picture never
        // finishes loading from the stub server.
        StubServers.waitFor("the line's map picture") { view.findViewById<View>(ViewIds.mango_loader).visibility == View.GONE }
    }

    @Test
    fun taipeiLineLoadsItsMapShowsTheStationOfTheStopAndKeepsTheChosenFare() {
        val stopScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        MetroActivity.launchWithLocation(stopScreen, 121.5081, 25.0421, MetroLine.TAIPEI)
        val intent = shadowOf(stopScreen).nextStartedActivity
        // The controller is kept because the fare check at the end needs to pause the activity.
        val controller = Robolectric.buildActivity(MetroActivity::class.java, intent).setup()
        val activity = controller.get()

        val fragment = activity.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) as SVGMetroFragment
        val station = fragment.requireView().findViewById<TextView>(R.id.text_bottom)
        // The station label only becomes visible once the stop's station is found, so its text is
        // compared after this wait.
        StubServers.waitFor("the station of the stop") { station.visibility == View.VISIBLE }
        assertEquals("西門", station.text.toString())
        // The app bar's tinted background lets its line spinner and tabs show through.
        assertTrue((activity.findViewById<View>(ViewIds.appBarLayout).background as android.graphics.drawable.ColorDrawable).alpha < 0x80)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.loader).visibility)

        // Tab index 1 matches the TicketPriceHalf name checked below, which is also index 1 for
        // Taipei in MetroFareOptionTest.
        activity.findViewById<MetroTab>(ViewIds.displayTypeTab).getTabAt(1)!!.select()
        // The setting is read only after pause, because pause is the point at which the test
        // expects the chosen tab to be stored.
        controller.pause()
        assertEquals("TicketPriceHalf", SettingsHelper(application).getMetroDisplayType(MetroLine.TAIPEI))
    }
}
