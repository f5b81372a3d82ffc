/*
 * Launches SplashActivity through a Compose rule and checks the colours of an icon-wall label and
 * the bar title through their text layouts. It then clicks the route search entry and expects
 * RouteSearchComposeActivity to be started. The rule ordered before the compose rule binds
 * PodcastServiceBinding, so the binding exists when the activity launches.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import app.bus.dashboard.MenuEntry
import app.bus.dashboard.Section
import app.resources2.ResourceIds2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class DashboardContentTest {

    @get:Rule(order = 0)
    val podcastService = object : ExternalResource() {
        override fun before() {
            PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<SplashActivity>()

    @Test
    fun panelEntryOnTheDashboardOpensRouteSearch() {
        val title = rule.activity.getString(Section.RouteSearch.titleRes)
        // The icon wall's labels are dark on the white dashboard, the title light on the dark bar.
        fun luminance(text: String) = mutableListOf<TextLayoutResult>().also {
            // Runs the first matching node's GetTextLayoutResult action to fill the list, then
            // takes the text style colour from the first layout result.
            rule.onAllNodesWithText(text)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
        }[0].layoutInput.style.color.luminance()
        // Luminance runs from 0 for black to 1 for white, so 0.5 separates dark from light.
        assertTrue(luminance(rule.activity.getString(MenuEntry.FirstWidget.labelRes)) < 0.5f)
        assertTrue(luminance(rule.activity.getString(ResourceIds2.toolbarTitle)) > 0.5f)
        rule.onAllNodesWithText(title)[0].performClick()
        // The expected screen is named as a string, with no import of its class.
        assertEquals(
            "com.quatador.mobile.client.android.transit.bus.search.RouteSearchComposeActivity",
            shadowOf(rule.activity).nextStartedActivity?.component?.className,
        )
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // Read once before the tests, for its effect only.
            TransitServer.url
        }
    }
}
