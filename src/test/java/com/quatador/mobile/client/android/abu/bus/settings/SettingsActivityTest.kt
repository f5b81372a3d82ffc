package com.quatador.mobile.client.android.abu.bus.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resources.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<SettingsActivity>()

    @Test
    fun simpleModeRowStoresTheSetting() {
        rule.onNodeWithText(rule.activity.getString(R.string.settings_simple_mode)).performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(SettingsHelper(rule.activity).isSimpleMode)
    }

    @Test
    fun colourRowOpensTheColourScreen() {
        rule.onNodeWithText(rule.activity.getString(R.string.settings_ui_color)).performScrollTo().performClick()
        assertEquals(ColorActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity?.component?.className)
    }
}
