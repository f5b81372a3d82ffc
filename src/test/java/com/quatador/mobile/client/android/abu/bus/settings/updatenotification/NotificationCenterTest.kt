/*
 * Checks that the notification centre row in settings opens NotificationCenterActivity and that
 * the screen lists a message served by the stub server. The flow goes splash, then settings
 * (launched through ActivityScenario so compose can find its rows), then a click on the row. The
 * recorded intent is checked for the right class and then launched.
 */
package com.quatador.mobile.client.android.abu.bus.settings.updatenotification

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import resources.R
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun bind() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Pops the activity's next recorded started intent, so each call consumes one.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun settingsRowOpensTheCentreListingTheDatabaseInstallMessage() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ActivityNavigator().openSettings(splash)
        lateinit var settings: Activity
        ActivityScenario.launch<Activity>(next(splash)).onActivity { settings = it }
        compose.onNodeWithText(settings.getString(R.string.notificationCenterTitle)).performScrollTo().performClick()
        val intent = next(settings)
        assertEquals(NotificationCenterActivity::class.java.name, intent.component?.className)
        ActivityScenario.launch<Activity>(intent).use {
            // The message counts as listed once any node's text contains "-> 1"; the match is on a
            // substring, not the whole text.
            StubServers.waitFor("the install message") {
                compose.onAllNodesWithText("-> 1", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /**
     * Reading TransitServer.url initialises the stub server object before the test runs.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            TransitServer.url
        }
    }
}
