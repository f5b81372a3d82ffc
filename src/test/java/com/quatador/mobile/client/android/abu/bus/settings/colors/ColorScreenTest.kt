/*
 * Checks that touching the brightness slider on the colour screen stores a new dark app colour.
 * The test walks splash, then settings, then colour screen through recorded intents, launching
 * settings and colour with ActivityScenario. It then finds the HSVValueSlider by searching the
 * view tree and sends it one touch-down at a quarter of its width. The expected colour keeps the
 * hue and saturation of the previous dark colour and replaces only the value channel.
 */
package com.quatador.mobile.client.android.abu.bus.settings.colors

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.settings.colors.ui.HSVValueSlider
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
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class ColorScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun bind() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Depth-first search of the view tree that returns the first HSVValueSlider found, or null if
     * there is none.
     */
    private fun find(view: View): HSVValueSlider? = view as? HSVValueSlider
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    @Test
    fun brightnessChosenOnTheSliderIsStoredAsTheDarkColour() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ActivityNavigator().openSettings(splash)
        lateinit var settings: Activity
        ActivityScenario.launch<Activity>(shadowOf(splash).nextStartedActivity).onActivity { settings = it }
        compose.onNodeWithText(settings.getString(R.string.settings_ui_color)).performScrollTo().performClick()
        // Read before the colour screen opens, so it is the dark colour the slider starts from.
        val before = SettingsHelper(settings).appColorDark
        ActivityScenario.launch<Activity>(shadowOf(settings).nextStartedActivity).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity {
                val slider = find(it.window.decorView)!!
                val time = SystemClock.uptimeMillis()
                // A single ACTION_DOWN at x = width / 4 and y = 1; no move or up event is sent, so
                // storing must happen on touch-down.
                slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, slider.width / 4f, 1f, 0))
                val hsv = FloatArray(3).also { c -> Color.colorToHSV(before, c) }
                // The expected value is the touch x over the width, using the same integer
                // division as the event: for a 403-pixel slider, 403 / 4 = 100, so the value is
                // 100 / 403 ≈ 0.248.
                hsv[2] = (slider.width / 4) / slider.width.toFloat()
                assertEquals(Color.HSVToColor(hsv), SettingsHelper(ApplicationProvider.getApplicationContext()).appColorDark)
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
