package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import resources.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun startProcessProviders() {
        // The manifest's startup provider runs at process start on a device; Robolectric creates
        // providers only on request.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    private fun openSettings(): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { activity = it }
        return activity
    }

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    @Test
    fun simpleModeRowStoresTheSetting() {
        val activity = openSettings()
        rule.onNodeWithText(text(R.string.settings_simple_mode)).performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(SettingsHelper(activity).isSimpleMode)
    }

    @Test
    fun colourRowOpensTheColourScreen() {
        val activity = openSettings()
        rule.onNodeWithText(text(R.string.settings_ui_color)).performScrollTo().performClick()
        assertEquals(ColorActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }
}
