/*
 * Handles the bus information screen: it adds no menu items and consumes no selections, and on
 * resume it sends a BusInfo screen view tagged with its space id.
 */
package app.menu

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import app.util3.sendScreenView

class BusInfoMenuHandler : MenuHandler {
    private fun trackScreen(screenView: ScreenView) {
        screenView.setSpaceId(SpaceId.BusInfo)
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean = false

    override fun onCreateMenu(
        menu: Menu?,
        menuInflater: MenuInflater,
    ) {
    }

    override fun onResume() {
        // The lambda's receiver is the screen view being sent, and trackScreen tags it before it
        // is sent.
        sendScreenView(Screen.BusInfo) { trackScreen(this) }
    }
}
