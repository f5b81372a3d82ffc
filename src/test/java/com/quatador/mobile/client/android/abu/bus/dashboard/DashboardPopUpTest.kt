/*
 * Checks that a prompt served by a stub config server shows as a pop-up on the dashboard. Class
 * setup starts the config stub script with the popup data file and points the bus.config.url
 * system property at it. The test waits until the config provider holds an "appPrompt" object,
 * then builds the splash activity and finds the prompt's text among the Compose nodes.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import config.ConfigProvider
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class DashboardPopUpTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun servedAppPromptShowsItsPopUpOnTheDashboard() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        PodcastServiceBinding.bind(app)
        // Waiting before the activity is built means the dashboard starts with the prompt already
        // loaded rather than racing the config fetch.
        StubServers.waitFor("the app prompt of the config server") {
            ConfigProvider.getInstance(app).appConfig.getRemoteJsonObject("appPrompt") != null
        }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        rule.onNodeWithText("Plant a tree with every ride").assertExists()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            TransitServer.url
            val server = StubServers.start("config_server.py", "--data", File("stubs/data/popup.json").absolutePath)
            // The property is set in @BeforeClass, so it is in place before the test reads any
            // config.
            System.setProperty("bus.config.url", "$server/api/v1/config")
        }
    }
}
