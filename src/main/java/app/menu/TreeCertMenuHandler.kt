/*
 * Builds the tree certificate screen's menu and reacts to its share item. When that item is
 * tapped, it sends a "loyalty_share" event tagged with this screen's space id and an action
 * parameter. It then shares two string resources through the hosting activity. On resume it sends
 * a TreeCert screen view.
 */
package app.menu

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.params.QueryParams
import app.resources2.DimenIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.util3.sendScreenView
import app.util3.sendYi13nEvent
import app.util3.shareText
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import java.lang.ref.WeakReference

/**
 * Holds the activity weakly, so the handler does not keep it alive.
 */
class TreeCertMenuHandler(
    private val activityRef: WeakReference<Activity>,
) : MenuHandler {
    private val screen: SpaceId = SpaceId.TreeCert

    private fun trackShare(event: ViewEvent) {
        event.setSpaceId(screen)
        event.configure { params ->
            params.trackExtras()
        }
    }

    /**
     * Sets the ACTION parameter from the path key "tree_cert".
     */
    private fun QueryParams.trackExtras() {
        EventParam.ACTION.putFromPathKey("tree_cert")
    }

    private fun trackScreenView(screenView: ScreenView) {
        screenView.setSpaceId(screen)
    }

    /**
     * Only the item with id ViewIds.N0 is handled, and the result is false even then.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.N0) {
            sendYi13nEvent("loyalty_share") {
                trackShare(this)
            }
            // If the activity has been collected, the share is skipped but the event is still
            // sent. The activity must be a BrowserActivity, as the cast requires.
            activityRef.get()?.let { activity ->
                (activity as BrowserActivity).shareText(activity.getString(ResourceIds2.l4), activity.getString(ResourceIds2.k4))
            }
        }
        return false
    }

    override fun onCreateMenu(
        menu: Menu?,
        menuInflater: MenuInflater,
    ) {
        // Inflates the menu resource DimenIds.d into the given menu.
        menuInflater.inflate(DimenIds.d, menu)
    }

    override fun onResume() {
        sendScreenView(Screen.TreeCert) {
            trackScreenView(this)
        }
    }
}
