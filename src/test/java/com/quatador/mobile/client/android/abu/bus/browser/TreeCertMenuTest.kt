/*
 * Opens the tree certificate page in BrowserActivity from the splash screen and fills its options
 * menu into a Menu taken from a PopupMenu. It then selects the ViewIds.N0 item and expects a share
 * chooser wrapping an ACTION_SEND intent.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import androidx.test.core.app.ApplicationProvider
import app.bus.api.AppConfig
import app.resources2.ViewIds
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class TreeCertMenuTest {

    @Test
    fun treeCertificatePageSharesFromItsMenu() {
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
        val dashboard = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        BrowserActivity.openBannerAd(dashboard, AppConfig.getTreeCertificateUrl())
        val page = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()

        // The PopupMenu only supplies a real Menu instance to populate; it is never shown.
        val menu = PopupMenu(page, View(page)).menu
        page.onCreateOptionsMenu(menu)
        page.onOptionsItemSelected(menu.findItem(ViewIds.N0))
        val shared = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        // The chooser carries the actual share intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // Read once before the class's tests, for its effect only; the value is discarded.
            TransitServer.url
        }
    }
}
