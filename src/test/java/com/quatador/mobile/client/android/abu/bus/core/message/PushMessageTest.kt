/*
 * Feeds ShadowfaxFCM an announcement push that carries a link, then finds the notification it
 * posts by title. It launches SplashActivity with that notification's tap intent and checks that
 * BrowserActivity is started with the link.
 */
package com.quatador.mobile.client.android.abu.bus.core.message

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @Test
    fun announcementWithALinkIsPostedAndItsNotificationOpensTheLink() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PodcastServiceBinding.bind(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Data-only message whose type, title, body and url keys are all the handler receives.
        val push = RemoteMessage.Builder("to").addData("type", "announcement").addData("title", "Service change")
            .addData("body", "Route 307 detours").addData("url", "https://example.org/detours").build()
        // The start registers the messengers in the background; a push before that is not handled.
        StubServers.waitFor("the push module") { ShadowfaxFCM.getInstance(app).onMessageReceived(push) }

        // single requires exactly one posted notification with this title.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { shadowOf(it).contentTitle == "Service change" }
        // savedIntent is the Intent wrapped in the notification's PendingIntent, the one a tap
        // would send.
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The tap lands on the splash screen, whose next started activity must be the browser with
        // the push's url.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, next.component?.className)
        assertEquals("https://example.org/detours", next.getStringExtra("bundle_key_url"))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // Read once before the tests, for its effect only.
            TransitServer.url
        }
    }
}
