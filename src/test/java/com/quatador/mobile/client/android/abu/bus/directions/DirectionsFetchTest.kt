/*
 * Drives DirectionsViewModel.fetchNavigation against a stub maps server started from
 * rail_server.py. It checks the parsed transit route, the zero-results error and the formatting of
 * a point under a comma locale. The fetch extension passes fixed arguments with transit mode and a
 * fixed departure time. It then polls uiState until loading stops with either a route or an error.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.map.PlaceData
import com.google.maps.model.TravelMode
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServers
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.OffsetDateTime
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DirectionsFetchTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // A trailing slash is added to the stub's base URL, and the property is set once
            // before any test runs.
            System.setProperty("maps.server.url", StubServers.start("rail_server.py") + "/")
        }
    }

    /**
     * A fixed departure instant in epoch milliseconds keeps the request the same on every run,
     * apart from the current clock.
     */
    private val departure = OffsetDateTime.parse("2026-03-02T08:00:00+08:00").toInstant().toEpochMilli()

    private fun DirectionsViewModel.fetch(origin: String, destination: String): DirectionsViewModel.UiState {
        fetchNavigation(
            origin, destination, "key", "", "pkg", TravelMode.TRANSIT, "bus|train", "en",
            departure, null, "Home", "Work", ApplicationProvider.getApplicationContext(),
        )
        // Polls for up to 10 seconds, idling the main looper each pass so posted work runs, then
        // sleeping 20 ms; on timeout it returns whatever state holds, so the assertions fail on
        // content instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = uiState.value
            if (!state.loading && (state.route.isNotEmpty() || state.error != null)) break
            Thread.sleep(20)
        }
        return uiState.value
    }

    @Test
    fun transitRouteWalksRidesAndWalksWithItsFareAndMapLines() {
        val state = DirectionsViewModel().fetch("25.05,121.52", "24.80,120.97")
        assertEquals(null, state.error)
        val route = state.route.first()
        val steps = route.steps
        assertEquals(3, steps.size)
        // The middle of the three steps is the ride, and the cast fails if it is not a Transit
        // step.
        val ride = steps[1] as DirectionsViewModel.DirectionRoute.RouteStep.Transit
        assertEquals("Taipei", ride.departureStopName)
        assertEquals("Hsinchu", ride.arrivalStopName)
        assertEquals(3, ride.stopCount)
        assertEquals(173.0, route.fare?.value)
        // Start marker, one line a step, end marker.
        assertEquals(5, route.mapElements.size)
    }

    @Test
    fun placesNearTheSameStationGiveTheZeroResultsError() {
        // The two points lie only about a tenth of a kilometre apart, and the stub's answer for
        // them must map to ZeroResultsError.
        val state = DirectionsViewModel().fetch("25.0478,121.5170", "25.0490,121.5180")
        assertEquals(DirectionsViewModel.DirectionsError.ZeroResultsError, state.error)
    }

    @Test
    fun aPlaceIsSentWithAPointUnderACommaLocale() {
        val shown = Locale.getDefault()
        // Germany's locale uses a comma as the decimal separator, so a locale-sensitive format
        // would give "25,050000"; the default is restored in finally so later tests keep their
        // locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            val place = PlaceData.create("Home", "", "", 25.05, 121.52)
            assertEquals("25.050000,121.520000", DirectionsViewModel().formatPlaceLabel(place))
        } finally {
            Locale.setDefault(shown)
        }
    }
}
