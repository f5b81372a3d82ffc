/*
 * Checks that launching SplashActivity fetches config from the stub server and saves it in
 * ConfigJsonStore, and that a fresh YConfigManager reads that saved snapshot as its defaults. A
 * second test checks that ConfigUtils.buildCookieHeader keeps only the cookies of the target host
 * when the query contains a bar.
 */
package com.yahoo.android.yconfig

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.BusApplication
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.yahoo.android.yconfig.internal.ExperimentsSnapshot
import com.yahoo.android.yconfig.internal.YConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import podcast2.PodcastServiceBinding
import storage.ConfigJsonStore
import util.ConfigUtils
import stubs.StubServers
import stubs.StubServers.waitFor
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class RemoteConfigFetchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            StubServers.configServer()
            TransitServer.url
        }
    }

    @Test
    fun launchFetchesConfigFromTheServerAndTheNextLaunchAppliesIt() {
        val app = ApplicationProvider.getApplicationContext<BusApplication>()
        PodcastServiceBinding.bind(app)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The launch fetch runs asynchronously, so the test waits until a non-empty "latest" entry
        // is saved.
        waitFor("the config fetched at launch to be saved") { ConfigJsonStore.getLatestConfig()?.optString("latest").orEmpty().isNotEmpty() }

        // The "latest" entry is passed through readValue to get the saved text, which Gson then
        // maps onto ExperimentsSnapshot.
        val saved = ConfigJsonStore.readValue(ConfigJsonStore.getLatestConfig()!!.getString("latest"))
        val snapshot = Gson().fromJson(saved, ExperimentsSnapshot::class.java)
        // The assigned bucket may be either one, so the check accepts both. Property keys end in
        // ":features".
        assertTrue(snapshot.experimentsMetaInfo["dashboardLayout"] in setOf("control", "grid"))
        assertTrue(snapshot.propertyValues.keys.any { it.endsWith(":features") })

        // A new manager stands for the next launch and must read what the first launch saved.
        val nextLaunch = YConfigManager(app)
        val session = nextLaunch.getDefaultSnapshot()
        assertNotNull(session.getJsonArray("features"))
        assertTrue(session.getJsonArray("features").toString().contains("enableEmbrace"))
        // The default given here is true, so getting false back shows the value came from the
        // saved snapshot.
        assertEquals(false, session.getBoolean("enableAPILog", true))
    }

    @Test
    fun cookieHeaderOfAnAddressWithABarInItsQueryCarriesOnlyThatHostsCookies() {
        val store = java.net.CookieManager().cookieStore
        store.add(null, ConfigUtils.createCookie("A", "1", "config.example", false, 3600))
        store.add(null, ConfigUtils.createCookie("B", "2", "other.example", false, 3600))
        // The query holds a bar, and only cookie A, which was made for config.example, must be in
        // the header.
        assertEquals("A=1", ConfigUtils.buildCookieHeader(store, Uri.parse("https://config.example/api?fields=a|b")))
    }
}
