/*
 * Checks two static rules of TrackingManager with a plain Application instead of the app's own:
 * which event keys pass validation, and how remote configuration values become measurement labels.
 */
package analytics

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnalyticsRulesTest {
    @Test
    fun invalidEventNamesAreDropped() {
        // A space, an empty string and null are rejected, while dots and underscores pass.
        assertFalse(TrackingManager.isValidKey("app start"))
        assertFalse(TrackingManager.isValidKey(""))
        assertFalse(TrackingManager.isValidKey(null))
        assertTrue(TrackingManager.isValidKey("stop_search.v2"))
    }

    @Test
    fun remoteConfigValuesBecomeMeasurementLabels() {
        TrackingManager.applyRemoteConfig(JSONObject("""{"region":"tpe"}"""))
        val labels = TrackingManager.buildUserParams("0")
        assertEquals("tpe", labels["region"])
        // The argument given to buildUserParams comes back under cs_ucfr.
        assertEquals("0", labels["cs_ucfr"])
    }
}
