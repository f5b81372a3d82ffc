/*
 * Covers RegionBlocker and RegionCache against the transit stub. A live check lets this machine
 * through and leaves the server's region in the cache. A saved region stays valid for exactly six
 * hours.
 */
package com.quatador.mobile.client.android.abu.bus.core.region

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.model.Region
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegionTest {
    @Before
    fun setUp() {
        TransitServer.url
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
    }

    @Test
    fun theServersRegionLetsThisMachineThroughAndIsCached() = runBlocking {
        // Both calls pass 1 000 ms as the current time, so the region the check left behind is
        // still fresh when read back.
        assertNull(RegionBlocker().getBlockInfo(1_000L))

        assertEquals("TW", RegionCache().getCachedRegion(1_000L)?.data?.regionBlockCheck?.country)
    }

    @Test
    fun aCachedRegionCountsForSixHours() {
        val region = Region(Region.Data(Region.Data.RegionBlockCheck("geo", "gdpr", "EU", null, "https://example.invalid/blocked")))
        RegionCache().saveRegion(region, 0L)

        // 6 × 60 × 60 × 1000 = 21 600 000 ms after saving still counts, and one millisecond more
        // does not. Separate RegionCache instances read the same store.
        assertEquals(region, RegionCache().getCachedRegion(6 * 60 * 60 * 1000L))
        assertNull(RegionCache().getCachedRegion(6 * 60 * 60 * 1000L + 1))
    }
}
