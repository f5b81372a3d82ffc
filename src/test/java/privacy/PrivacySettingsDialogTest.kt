/*
 * Drives the settings screen end to end. Privacy links are saved to the store, SettingsActivity is
 * launched and its Compose privacy row is tapped. The fragment's list is then checked and clicked
 * until the activity start it triggers appears. The privacy server is the stub from stubs/,
 * started once for the class.
 */
package privacy

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class PrivacySettingsDialogTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        // Before each test, runs the androidx startup initializers under the app's authority and
        // binds the podcast service, both ahead of the activity launch.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        podcast2.PodcastServiceBinding.bind(context)
    }

    @Test
    fun settingsPrivacyRowListsTheStoredLinksAndATapOpensTheLinkWithItsDeviceSession() {
        val links = JSONArray()
            .put(JSONObject().put("key", "dashboard").put("label", "Privacy dashboard")
                .put("url", "https://legal.example/privacy/dashboard").put("requireDeviceSessionId", true))
            .put(JSONObject().put("key", "cookies").put("label", "Cookie settings")
                .put("url", "https://legal.example/privacy/cookies"))
        // Saved for no account, with the device's current locale as deviceLocale.
        PrivacyStore.savePrivacyLinks(context, null,
            JSONObject().put("brand", "").put("deviceLocale", DeviceIdentifiers.getLocale()).put("links", links))
        lateinit var activity: FragmentActivity
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { activity = it }
        rule.onNodeWithText(PrivacySettings.getManagePrivacyString(context)).performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("PrivacySettingsView") as PrivacySettingsFragment
        val list = fragment.binding.listView
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list) as TextView
        assertEquals("Cookie settings", row.text.toString())

        // Clicks position 0, the dashboard entry, which asks for a device session id. The activity
        // start does not come at once, so the loop below polls for it.
        list.performItemClick(row, 0, 0)
        var opened: Intent? = null
        // Polls up to 200 times, 50 ms apart, which is about ten seconds. Each round idles the
        // main looper so posted work runs, and the loop stops checking once a started activity is
        // seen.
        repeat(200) {
            if (opened == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
                opened = shadowOf(activity).nextStartedActivity
            }
        }
        assertEquals("/privacy/dashboard", opened?.data?.path)
        assertNotNull(opened?.data?.getQueryParameter("sessionId"))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            System.setProperty("privacy.server.url", StubServers.start("privacy_server.py"))
        }
    }
}
