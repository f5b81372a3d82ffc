/*
 * Registers the message manager with MessengerManager and waits until its subscriptions list only
 * the breaking-news category. It then pushes two FCM messages through the ShadowfaxFCM handler.
 * Only the announcement may post a notification.
 */
package app.debug

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessengerManagerTest {
    /**
     * Calls read up to 100 times, 50 ms apart (about 5 seconds). Returns the first non-null value,
     * or null on timeout.
     */
    private fun <T> awaitValue(read: () -> T?): T? {
        repeat(100) {
            read()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun startSubscribesEnabledCategoriesAndPostsAnnouncements() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted so that posting notifications is allowed on platform levels that require this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        MessengerManager.setActivityClass(Activity::class.java)
        MessengerManager.registerMessengers(mutableListOf(MessageManager), app)

        // takeIf turns an empty list into null, so polling goes on until subscribing yields at
        // least one tag; a failed result also keeps polling.
        val tags = awaitValue {
            val result = runBlocking { MessengerManager.getSubscriptionsByToken(null, null) }
            (result as? ApiResult.Success)?.result?.map { it.tag }?.takeIf { it.isNotEmpty() }
        }
        assertEquals(listOf(app.getString(com.quatador.mobile.client.android.abu.bus.R.string.notification_category_breaking)), tags)

        val fcm = ShadowfaxFCM.getInstance(app)
        // A message of type other is not handled and returns false.
        assertFalse(fcm.onMessageReceived(RemoteMessage.Builder("to").addData("type", "other").build()))
        assertTrue(
            fcm.onMessageReceived(
                RemoteMessage.Builder("to").addData("type", "announcement")
                    .addData("title", "Service change").addData("body", "Route 307 detours").build()
            )
        )
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification, so the unhandled message posted none.
        assertEquals(1, posted.size)
        assertEquals("Service change", shadowOf(posted[0]).contentTitle)
    }
}
