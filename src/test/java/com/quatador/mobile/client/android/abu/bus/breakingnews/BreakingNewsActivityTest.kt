/*
 * Launches the breaking-news screen against a local news stub and waits until a known story title
 * is composed. It then clicks the title and checks that BrowserActivity is started for that
 * story's address on the stub. The compose rule launches nothing itself; ActivityScenario owns the
 * activity and closes it when use ends.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class BreakingNewsActivityTest {
    /**
     * Runs before each test, so the PodcastServiceBinding exists before the activity launches.
     */
    @org.junit.Before
    fun bindMediaService() {
        podcast2.PodcastServiceBinding.bind(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheBreakingListAndOpensAClickedStory() {
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
        val server = StubServers.start("news_server.py")
        // Set before the launch; the expected story address below starts with this same base URL.
        System.setProperty("bus.news.url", server)
        ActivityScenario.launch(BreakingNewsActivity::class.java).use { scenario ->
            val title = "New stop opens on Civic Boulevard"
            // Polls until at least one node shows the title, since the list only fills once the
            // stub has answered.
            StubServers.waitFor("the breaking news") { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(title).performClick()
            scenario.onActivity {
                val next = shadowOf(it).nextStartedActivity
                assertEquals(BrowserActivity::class.java.name, next.component?.className)
                assertEquals("$server/news/n3", next.getStringExtra("bundle_key_url"))
            }
        }
    }
}
