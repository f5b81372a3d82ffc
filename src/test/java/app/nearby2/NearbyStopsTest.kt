/*
 * Follows the nearby screen from a simulated GPS fix to its list of stops. The location manager
 * gets a fix first, and the splash activity then opens the nearby screen. The test tracks the
 * NearbyViewModel states: it waits for NoLocation(true), grants the permission, resumes the screen
 * and waits for Locations. The result must hold exactly one stop, with its routes in a fixed
 * order.
 */
package app.nearby2

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import app.model.TheLocation
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.nearby.NearbyActivity
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class NearbyStopsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The property is read only for its side effect, so its getter's setup runs before the
            // tests.
            TransitServer.url
        }
    }

    @Before
    fun bind() {
        // Binds the podcast service before each test, as the episode playback tests do.
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun aFixNearTheMainStationListsThatStopWithEveryRouteCallingThere() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.0479; longitude = 121.5168; accuracy = 10f; time = System.currentTimeMillis()
        })
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ActivityNavigator().openNearby(splash)
        // The screen is built from the intent that openNearby started from the splash activity.
        val screen = Robolectric.buildActivity(NearbyActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val states = ViewModelProvider(screen.get())[NearbyViewModel::class.java].states
        // NoLocation(true) is the state awaited before the fine-location permission is granted.
        StubServers.waitFor("the permission request") { states.value == NearbyViewModel.NearbyState.NoLocation(true) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Pausing and resuming takes the screen through onResume again, now with the permission
        // granted.
        screen.pause().resume()
        StubServers.waitFor("nearby stops") { states.value is NearbyViewModel.NearbyState.Locations }

        // Each location is cast to TheLocation, and any other kind fails the test here.
        val stops = (states.value as NearbyViewModel.NearbyState.Locations).locations.map { it as TheLocation }
        assertEquals(listOf("Taipei Main Station"), stops.map { it.name })
        // single() also requires exactly one stop, and its routes must come in this order.
        assertEquals(listOf("307", "262", "910"), stops.single().routes.map { it.routeName })
        screen.pause().stop().destroy()
        // Idles the main looper for one second after destroy so queued delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
