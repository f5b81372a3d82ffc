/*
 * Checks how DashboardUIController splits the home screen between widgets and menu in the two
 * display modes. The mode is read from SettingsHelper, which is set just before the controller is
 * built.
 */
package app.dashboard2

import androidx.test.core.app.ApplicationProvider
import app.bus.dashboard.HomeItem
import app.bus.dashboard.MenuEntry
import app.settings.Region2
import app.settings.SettingsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardUIControllerTest {

    /**
     * Each test sets isSimpleMode itself before building a controller, so neither depends on the
     * setting the other left.
     */
    private val settings = SettingsHelper(ApplicationProvider.getApplicationContext())

    @Test
    fun simpleModeMovesTheWidgetsIntoTheMenu() {
        settings.isSimpleMode = true
        val controller = DashboardUIController(settings, false, Region2.Taipei)
        val menu = controller.currentMenuState()
        assertTrue(controller.currentWidgets().isEmpty())
        assertTrue(menu.isMenuLoading)
        // In simple mode the region widget sits at menu index 7, followed by the no-promotion
        // entry at 8.
        assertEquals(MenuEntry.TaipeiWidget, (menu.menuItems[7] as HomeItem.IconWall).item)
        assertEquals(HomeItem.NoPromotion, menu.menuItems[8])
    }

    @Test
    fun normalModeShowsTheRegionWidgetLastAndAnEmptyMenu() {
        settings.isSimpleMode = false
        val controller = DashboardUIController(settings, false, Region2.Taichung)
        assertEquals(MenuEntry.TaichungWidget, controller.currentWidgets().last())
        val menu = controller.currentMenuState()
        assertFalse(menu.isMenuLoading)
        assertTrue(menu.menuItems.isEmpty())
    }
}
