package com.quatador.mobile.client.android.abu.bus.passby

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.model.ArrivalStatus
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
class PassbyScreenTest {
    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun routesPassingTheStopComeWithTheirEstimates() {
        val parent = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        PassbyActivity.launch("Taipei Main Station", 121.517, 25.0478, parent)
        val screen = Robolectric.buildActivity(PassbyActivity::class.java, shadowOf(parent).nextStartedActivity).setup()
        val state = ViewModelProvider(screen.get())[PassByViewModel::class.java].uiState
        StubServers.waitFor("pass-by estimates") {
            state.value?.stops?.let { s -> s.isNotEmpty() && s.none { it.estimation.status == ArrivalStatus.Loading } } == true
        }
        val stops = state.value!!.stops.map { it.estimation.stop }
        assertEquals(setOf("307", "262", "910"), stops.map { it.routeName }.toSet())
        assertEquals(6, stops.size)
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }
}
