/*
 * Launches the privacy link activity with a link type and the guid "user1", then checks two
 * outcomes. One type opens a view intent with a session id, finishes the activity and stores a
 * consent record for that guid. Another shows an error dialog whose action button finishes the
 * activity. Before the class runs, the companion sets privacy.server.url to the address
 * StubServers.start returns for the privacy server script, and before each test the consent
 * manager singleton is cleared.
 */
package com.quatador.mobile.privacy

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import privacy.ConsentManager
import privacy.PrivacyStore
import res.ids.ButtonIds
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class PrivacyLinkActivityTest {
    /**
     * A getter, so each use reads the application that Robolectric made for the running test.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun bindMediaService() {
        podcast2.PodcastServiceBinding.bind(context)
        // The consent manager is a process singleton; one made for an earlier test's application
        // would store into that application's preferences.
        ConsentManager.setCurrentInstance(null)
    }

    /**
     * Both extras are set, and the guid given here is the one the consent record check looks up.
     */
    private fun launch(linkType: Int) = Robolectric.buildActivity(
        PrivacyLinkActivity::class.java,
        Intent(context, PrivacyLinkActivity::class.java)
            .putExtra("com.quatador.mobile.privacy.linkType", linkType)
            .putExtra("com.quatador.mobile.privacy.guid", "user1")
    ).setup().get()

    @Test
    fun dashboardLinkOpensWithTheDeviceSessionAndStoresTheConsentRecord() {
        val activity = launch(7)
        // Polls up to 200 times, 50 ms apart, about ten seconds in all, running main-looper work
        // each time. return@repeat only skips one iteration, so once the activity is finishing,
        // the remaining iterations pass without sleeping.
        repeat(200) {
            if (activity.isFinishing) return@repeat
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("/privacy/dashboard", opened.data?.path)
        assertNotNull(opened.data?.getQueryParameter("sessionId"))
        // The AuthParams guid matches the extra given in launch.
        assertTrue(PrivacyStore.hasConsentRecord(context, PrivacyLinkActivity.AuthParams("user1", HashMap())))
    }

    @Test
    fun linkTheAccountHasNoneOfShowsTheRetryErrorAndItsButtonCloses() {
        val activity = launch(2)

        // The dialog is already showing right after setup, with no waiting, and the activity stays
        // open until its button is clicked.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(
            context.getString(res.ids.R.string.privacy_plc_try_again_error),
            dialog.findViewById<TextView>(ButtonIds.messageText).text.toString()
        )
        assertFalse(activity.isFinishing)
        dialog.findViewById<Button>(ButtonIds.actionButton).performClick()
        assertTrue(activity.isFinishing)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            System.setProperty("privacy.server.url", StubServers.start("privacy_server.py"))
        }
    }
}
