/*
 * Checks the bike screen's station list against the stub server. The test registers the
 * application context and initialises AppEnvironment, then builds BikeActivity from the intent its
 * start helper recorded with a latitude and longitude. It waits for the view model's bikeData,
 * checks the stations are ordered by distance, and selects another station. The screen is then
 * torn down and the looper run so nothing carries into later tests.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import android.app.Activity
import android.os.Looper
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import app.settings.AppEnvironment
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class BikeScreenTest {
    /**
     * Reading TransitServer.url initialises the stub server object before any test runs.
     */
    companion object {
        @org.junit.BeforeClass
        @JvmStatic
        fun startServer() {
            TransitServer.url
        }
    }

    @org.junit.Before
    fun bindMediaService() {
        podcast2.PodcastServiceBinding.bind(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }


    @Test
    fun stationsComeNearestFirstAndTheSelectedOneIsMarked() {
        val app = RuntimeEnvironment.getApplication()
        // The context registry and AppEnvironment are set before the screen starts, which builds
        // its data with them.
        ApplicationContextRegistry.setFallbackContext(WeakReference(app))
        AppEnvironment.init(app)
        val parent = Robolectric.buildActivity(Activity::class.java).setup().get()
        BikeActivity.start(parent, 25.0478, 121.517)
        val screen = Robolectric.buildActivity(BikeActivity::class.java, shadowOf(parent).nextStartedActivity).setup()
        val activity = screen.get()
        val data = ViewModelProvider(activity)[BikeViewModel::class.java].bikeData
        StubServers.waitFor("bike stations") { data.value != null }
        val stations = data.value!!.sortedBikeStationList
        assertEquals("Taipei Main Station", stations.first().nameEn)
        // The distance of each station, in list order, must equal the same distances sorted
        // ascending. Equal distances may appear in either order.
        assertEquals(stations.map { data.value!!.distanceMap[it.id] }.sortedBy { it }, stations.map { data.value!!.distanceMap[it.id] })

        // Selecting the second station must move currentPosition to 1, its index in the sorted
        // list.
        ViewModelProvider(activity)[BikeViewModel::class.java].selectStation(stations[1].id)
        StubServers.waitFor("selection") { data.value!!.currentPosition == 1 }
        screen.pause().stop().destroy()
        // Runs the last frames, so none is left pending for the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
