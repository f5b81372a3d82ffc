/*
 * Checks that a force-upgrade entry served by the config stub blocks the next screen opened from
 * the dashboard. Class setup starts the config stub with the force_upgrade data file and points
 * bus.config.url at it. The test builds the splash activity, waits until RemoteConfig holds the
 * force-upgrade object, and opens breaking news through the navigator. It then builds whichever
 * screen that intent names. That screen's latest dialog must carry the upgrade message, and its
 * positive button must start an intent whose data is PlayStore.storeUrl while the screen finishes.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.config.RemoteConfig
import app.dashboard.ActivityNavigator
import app.misc.PlayStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class ForceUpgradeTest {

    @Test
    fun forceUpgradeFromTheConfigServerStopsTheNextScreen() {
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
        val dashboard = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        StubServers.waitFor("the force upgrade of the config server") { RemoteConfig.forceUpgradeJsonObject != null }

        ActivityNavigator().openBreakingNews(dashboard)
        val intent: Intent = shadowOf(dashboard).nextStartedActivity
        // The class is loaded from the intent's component, so the test builds whatever screen the
        // navigator chose instead of a hard-coded class; the cast is unchecked, hence the
        // suppression.
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, intent).setup().get()
        // getLatestDialog returns the most recently shown dialog, and the cast fails the test if
        // that is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This version is no longer served.", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())

        // The positive button is the one expected to send the user to the store.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs any work the click posted before the started intent and the
        // finishing state are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlayStore.storeUrl, shadowOf(screen).nextStartedActivity?.dataString)
        assertTrue(screen.isFinishing)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            TransitServer.url
            val server = StubServers.start("config_server.py", "--data", File("stubs/data/force_upgrade.json").absolutePath)
            System.setProperty("bus.config.url", "$server/api/v1/config")
        }
    }
}
