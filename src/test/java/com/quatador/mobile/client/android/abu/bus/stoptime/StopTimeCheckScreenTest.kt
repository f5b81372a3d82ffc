/*
 * Checks that the stop arrival screen fills its view model with the stub server's estimate for one
 * stop. The Stop is passed in through StopTimeCheckActivity.createIntent, and the screen is built
 * from the intent the splash activity recorded. The test polls stopEstimates until a raw estimate
 * arrives, then tears the screen down and runs pending looper work.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.model.Stop
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StopTimeCheckScreenTest {
    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun theStopsArrivalEstimateComesFromTheServer() {
        val parent = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Stop values the test pairs with the stub server's data for route 10307 at Taipei Main
        // Station.
        val stop = Stop("tpe", 10307, "307", 0, "To Zhuangjing", 4, "Taipei Main Station", 4, 121.517, 25.0478)
        parent.startActivity(StopTimeCheckActivity.createIntent(parent, stop))
        val screen = Robolectric.buildActivity(StopTimeCheckActivity::class.java, shadowOf(parent).nextStartedActivity).setup()
        val estimates = ViewModelProvider(screen.get())[StopTimeCheckViewModel::class.java].stopEstimates
        // The wait keys on the raw field, so it does not end on an estimate object that has no
        // server value yet.
        StubServers.waitFor("estimate") { estimates.value?.estimation?.raw != null }
        assertEquals(294, estimates.value!!.estimation.seconds)
        // The screen is torn down and the looper run for one fake second, so its pending work does
        // not carry into later tests.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Reading TransitServer.url initialises the stub server object before any test runs.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }
}
