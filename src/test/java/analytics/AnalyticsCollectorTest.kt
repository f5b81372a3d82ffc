/*
 * Starts the app's splash screen under Robolectric and sends analytics through the app's own
 * senders. It then polls a stub collector over HTTP until the expected events show up there. Each
 * poll round runs queued main-looper work and calls AnalyticsUtil.shutdown again. A 20-second
 * deadline fails the test through check.
 */
package analytics

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.BusApplication
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import oathanalytics.AnalyticsSender
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AnalyticsCollectorTest {
    companion object {
        /**
         * Base URL of the stub collector, set once before any test in the class runs.
         */
        private lateinit var collector: String

        @BeforeClass
        @JvmStatic
        fun server() {
            collector = StubServers.collector()
            // The value is read and discarded before any test starts.
            TransitServer.url
        }
    }

    /**
     * Queries the collector afresh on every call, so the wait loops see newly arrived events.
     */
    private fun collected(name: String) =
        JSONObject(URL("$collector/events?name=$name").readText()).getJSONArray("events")

    @Test
    fun dashboardScreenViewAndAppEventsReachTheCollector() {
        val app = ApplicationProvider.getApplicationContext<BusApplication>()
        PodcastServiceBinding.bind(app)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(TrackingManager.isInitialized())
        AnalyticsSender.sendEvent("stop_search", mapOf("query" to "307"), true)
        // Sent with false as its last argument; the final assertion expects it never to reach the
        // collector.
        AnalyticsSender.sendEvent("not_sent", mapOf("query" to "1"), false)
        AnalyticsUtil.shutdown()
        val end = System.currentTimeMillis() + 20000
        while (collected("home_view").length() == 0 || collected("stop_search").length() == 0) {
            check(System.currentTimeMillis() < end) { "the collector got no event" }
            shadowOf(Looper.getMainLooper()).idle()
            AnalyticsUtil.shutdown()
            Thread.sleep(100)
        }
        val event = collected("stop_search").getJSONObject(0)
        assertEquals("307", event.getJSONObject("params").getString("query"))
        assertEquals(app.packageName, event.getString("app"))
        assertEquals(app.packageName, collected("home_view").getJSONObject(0).getString("app"))
        // Checked only after the other events have arrived, so a late arrival cannot pass
        // unnoticed.
        assertEquals(0, collected("not_sent").length())
    }

    @Test
    fun podcastScreenViewReachesTheCollectorAsAScreenView() {
        val app = ApplicationProvider.getApplicationContext<BusApplication>()
        PodcastServiceBinding.bind(app)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Logs a podcast discovery page view, which must reach the collector with kind screenview.
        podcast.tracking.BasePage(podcast.tracking.Screen.DISCOVERY_PAGE).logScreenView()
        AnalyticsUtil.shutdown()
        val end = System.currentTimeMillis() + 20000
        while (collected("podcastsdk_screen").length() == 0) {
            check(System.currentTimeMillis() < end) { "the collector got no podcast screen view" }
            shadowOf(Looper.getMainLooper()).idle()
            AnalyticsUtil.shutdown()
            Thread.sleep(100)
        }
        assertEquals("screenview", collected("podcastsdk_screen").getJSONObject(0).getString("kind"))
    }
}
