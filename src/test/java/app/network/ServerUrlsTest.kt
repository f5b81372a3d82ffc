/*
 * Checks how ServerUrls endpoints resolve with and without the server URL system property.
 */
package app.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlsTest {
    @After
    fun clear() {
        // Clearing the property after each test keeps one test's setting out of the other.
        System.clearProperty(ServerUrls.SERVER_URL_PROPERTY)
    }

    @Test
    fun serverSettingReplacesHostAndKeepsPath() {
        System.setProperty(ServerUrls.SERVER_URL_PROPERTY, "http://127.0.0.1:8123/")

        // The property replaces scheme, host and port, while each endpoint keeps its own path and
        // its own trailing slash or lack of one.
        assertEquals("http://127.0.0.1:8123/member/tree", ServerUrls.TwMemberTreeEndpoints.resolveUrl(Environment.Production))
        assertEquals("http://127.0.0.1:8123/", ServerUrls.BusApiEndpoints.resolveUrl(Environment.Staging))
        assertEquals("http://127.0.0.1:8123", ServerUrls.ApacTrackerEndpoints.resolveUrl(Environment.Production))
    }

    @Test
    fun releaseBuildIgnoresStagingWithoutSetting() {
        // With no property set, the staging environment resolves to the address asserted here.
        assertEquals("https://api.bus.example/", ServerUrls.BusApiEndpoints.resolveUrl(Environment.Staging))
    }
}
