/*
 * Opens the metro screen from the splash screen and checks its banner. The AdView found in the
 * window's view tree must carry the section's unit id. The collector stub must also record a load
 * request and a failed result. Events are read back over HTTP by name, and the test polls for up
 * to 20 seconds until both kinds have arrived.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import analytics.AnalyticsUtil
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import com.google.android.gms.ads.AdView
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.transit.bus.metro.MetroActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class BannerFragmentTest {
    companion object {
        /**
         * Base URL of the collector stub, set once before the class's tests.
         */
        private lateinit var collector: String

        @BeforeClass
        @JvmStatic
        fun server() {
            collector = StubServers.collector()
            // The value is discarded; the read is kept only for the effect of touching
            // TransitServer before the tests.
            TransitServer.url
        }
    }

    /**
     * Returns the events recorded under one name as a JSON array, empty while none has arrived.
     */
    private fun collected(name: String): JSONArray =
        JSONObject(URL("$collector/events?name=$name").readText()).getJSONArray("events")

    /**
     * Depth-first search returning the first AdView in child order, or null when the tree has
     * none.
     */
    private fun findAdView(view: View): AdView? = when (view) {
        is AdView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findAdView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun metroScreenBannerRequestsItsSectionUnitAndReportsTheRequestAndTheNoFill() {
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
        val start = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ActivityNavigator().openMetro(start)
        // The metro activity is built from the intent the splash activity started, so it gets
        // whatever extras openMetro put there.
        val activity = Robolectric.buildActivity(MetroActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val adView = findAdView(activity.window.decorView)
        assertNotNull(adView)
        assertEquals("ca-app-pub-bus/banner/default", adView!!.adUnitId)

        val end = System.currentTimeMillis() + 20000
        while (collected("banner_ad_result").length() == 0 || collected("banner_ad_load_request").length() == 0) {
            // Each round throws IllegalStateException with this message once 20 s have passed;
            // otherwise it idles the main looper, calls AnalyticsUtil.shutdown() and sleeps 100
            // ms.
            check(System.currentTimeMillis() < end) { "the collector got no banner event" }
            shadowOf(Looper.getMainLooper()).idle()
            AnalyticsUtil.shutdown()
            Thread.sleep(100)
        }
        val result = collected("banner_ad_result").getJSONObject(0).getJSONObject("params")
        assertEquals("failed", result.getString("p_subsec"))
        // The error code arrives as the string 3, no fill. The p_sec value default matches the
        // last segment of the unit id checked above.
        assertEquals("3", result.getString("error_code"))
        assertEquals("default", collected("banner_ad_load_request").getJSONObject(0).getJSONObject("params").getString("p_sec"))
    }
}
