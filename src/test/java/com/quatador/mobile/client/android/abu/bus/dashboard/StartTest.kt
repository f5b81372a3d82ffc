/*
 * Covers launching SplashActivity. A plain start must show dashboard content, a bustracker deep
 * link must be routed to its screen or ignored, and theme settings stored before launch must
 * colour the status bar and scale the text. launch() builds the intent, with an optional data URI,
 * and runs the full Robolectric lifecycle. @Before binds the podcast service for each test, and
 * the companion reads TransitServer.url once per class.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.BusApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * A getter, so each use reads the current application context instead of one captured when the
     * test instance was made.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun bindPodcastService() {
        PodcastServiceBinding.bind(context)
    }

    /**
     * With null data the intent carries no URI, as in a plain launcher start.
     */
    private fun launch(data: String? = null): SplashActivity {
        val intent = Intent(context, SplashActivity::class.java)
        if (data != null) intent.data = Uri.parse(data)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun startShowsTheDashboard() {
        // Confirms the tests run under the app's own Application class, not a default one.
        assertTrue(context is BusApplication)
        val activity = launch()
        assertFalse(activity.isFinishing)
        val content = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
        // A null content view counts as zero children, so the assertion fails instead of throwing.
        assertTrue((content?.childCount ?: 0) > 0)
        // The toast container laid over the content on resume takes no room while no toast shows.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the last child of the content view is measured, which the comment above takes to be
        // the toast container.
        assertEquals(0, content.getChildAt(content.childCount - 1).height)
    }

    @Test
    fun favoriteStopDeepLinkOpensTheFavoritePage() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("bustracker://favoriteStop?pageIndex=2"))
        // Resolving the VIEW intent through the package manager checks that the manifest routes
        // this link to SplashActivity, apart from what the activity does with it.
        val target = context.packageManager.resolveActivity(view, 0)?.activityInfo?.name
        assertEquals(SplashActivity::class.java.name, target)
        val started = shadowOf(launch("bustracker://favoriteStop?pageIndex=2")).nextStartedActivity
        assertEquals(FAVORITES, started.component?.className)
        // The default of -1 keeps a missing extra from matching the expected page index of 2.
        assertEquals(2, started.getIntExtra("extra.page_index", -1))
    }

    @Test
    fun deepLinkWithUnknownTargetIsIgnored() {
        // An unknown host must start nothing and leave the splash screen open.
        val activity = launch("bustracker://nowhere")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun themeCallbackColoursTheScreen() {
        // Both settings are written before launch so the screen reads them during setup.
        SettingsHelper(context).appColorDark = 0xFF123456.toInt()
        SettingsHelper(context).appFontSize = SettingsHelper.AppFontSize.Large
        val screen = launch()
        assertEquals(0xFF123456.toInt(), screen.window.statusBarColor)
        // The Large font size is expected to give 18sp, converted to pixels with the screen's
        // display metrics, and a fresh TextView made from the screen's context is measured.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, screen.resources.displayMetrics), TextView(screen).textSize)
    }

    companion object {
        private const val FAVORITES = "com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity"

        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            TransitServer.url
        }
    }
}
