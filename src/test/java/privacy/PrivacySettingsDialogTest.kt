package privacy

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacySettingsDialogTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val account = object : PrivacyAccount {
        override fun getGuid() = "user1"
        override fun getAuthenticationHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun storedLinksAreListedAndATapOpensTheLinkWithItsDeviceSession() {
        System.setProperty("privacy.server.url", StubServers.start("privacy_server.py"))
        ConsentManager.setCurrentInstance(null)
        val links = JSONArray()
            .put(JSONObject().put("key", "dashboard").put("label", "Privacy dashboard")
                .put("url", "https://legal.example/privacy/dashboard").put("requireDeviceSessionId", true))
            .put(JSONObject().put("key", "cookies").put("label", "Cookie settings")
                .put("url", "https://legal.example/privacy/cookies"))
        PrivacyStore.savePrivacyLinks(context, account,
            JSONObject().put("brand", "").put("deviceLocale", DeviceIdentifiers.getLocale()).put("links", links))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        PrivacySettings.Builder().setAccount(account).show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("PrivacySettingsView") as PrivacySettingsFragment
        val list = fragment.binding.listView
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list) as TextView
        assertEquals("Cookie settings", row.text.toString())

        list.performItemClick(row, 0, 0)
        var opened: Intent? = null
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
}
