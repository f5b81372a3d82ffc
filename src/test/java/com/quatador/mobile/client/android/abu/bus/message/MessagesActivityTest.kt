/*
 * Launches the messages screen against a stub news server and waits for a known headline to
 * appear. It checks the action bar title, then taps the headline. The intent that tap starts must
 * open BrowserActivity with that item's URL. Each test binds the media service first, and the
 * server is started inside the test itself.
 */
package com.quatador.mobile.client.android.abu.bus.message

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
class MessagesActivityTest {
    @org.junit.Before
    fun bindMediaService() {
        // Runs before each test, so every test starts with the service bound.
        podcast2.PodcastServiceBinding.bind(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun listsTheNewsAndOpensAClickedMessageInTheBrowser() {
        // The registry gets the application as a weak-referenced fallback context before the
        // screen starts.
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
        val server = StubServers.start("news_server.py")
        // The server's base URL is put in the property before launch, so the screen's first
        // request can read it.
        System.setProperty("bus.news.url", server)
        ActivityScenario.launch(MessagesActivity::class.java).use { scenario ->
            val title = "Blue line runs every 6 minutes this weekend"
            StubServers.waitFor("the news list") { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { assertEquals("Messages", it.supportActionBar?.title) }
            compose.onNodeWithText(title).performClick()
            scenario.onActivity {
                val next = shadowOf(it).nextStartedActivity
                assertEquals(BrowserActivity::class.java.name, next.component?.className)
                // The expected URL is the server base plus the item path, so it only matches when
                // the link came from this server.
                assertEquals("$server/news/n2", next.getStringExtra("bundle_key_url"))
            }
        }
    }
}
