/*
 * Handles the reward centre screen: it adds no menu items and consumes no selections, and on
 * resume it sends a RewardCenter screen view tagged with the TreeReward space id.
 */
package app.menu

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import app.util3.sendScreenView

class RewardCenterMenuHandler : MenuHandler {
    private fun trackScreen(screenView: ScreenView) {
        screenView.setSpaceId(SpaceId.TreeReward)
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean = false

    override fun onCreateMenu(
        menu: Menu?,
        menuInflater: MenuInflater,
    ) {
    }

    override fun onResume() {
        // The space id, TreeReward, has a different name from the screen constant, RewardCenter.
        sendScreenView(Screen.RewardCenter) { trackScreen(this) }
    }
}
