package app.nearby2

import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import app.model.TheLocation
import app.nearby.NearbyRepository
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel
import context.ApplicationContextRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NearbyStopsTest {

    @Test
    fun aFixNearTheMainStationListsThatStopWithEveryRouteCallingThere() {
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
        val updater = NearbyLocationUpdater(CoroutineScope(Dispatchers.Main), true, "en", NearbyRepository())
        val fix = Location("gps").apply { latitude = 25.0479; longitude = 121.5168 }

        updater.onLocationUpdate(NearbyLocationUpdater.LocationState.LocationFound(fix))
        StubServers.waitFor("nearby stops") { updater.nearbyResults.value != null }

        val stops = (updater.nearbyResults.value as NearbyViewModel.NearbyState.Locations).locations.map { it as TheLocation }
        assertEquals(listOf("Taipei Main Station"), stops.map { it.name })
        assertEquals(listOf("307", "262", "910"), stops.single().routes.map { it.routeName })
    }
}
