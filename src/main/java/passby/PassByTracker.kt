/*
 * Reports pass-by screen activity to analytics by implementing PassByListener. Each event and the
 * screen view are tagged with the space id from the constructor, which is PassBy by default.
 * Action-sheet clicks send the clicked item as an extra, and stop adds record whether every stop
 * was added.
 */
package passby

import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.bus.dialog.ActionSheetFragment
import app.util3.sendScreenView
import app.util3.sendYi13nEvent

class PassByTracker(
    private val spaceId: SpaceId = SpaceId.PassBy
) : PassByListener {
    override val actionHandler: ActionSheetFragment.ActionClickListener =
        object : ActionSheetFragment.ActionClickListener {
            override fun onActionClick(actionItem: String) {
                // An empty action item sends no event.
                if (actionItem.isEmpty()) return
                sendYi13nEvent("passby_buses_action") {
                    setSpaceId(spaceId)
                    extras {
                        putFromParamKey(ParamKey.SLK, actionItem)
                    }
                }
            }
        }

    override fun trackSortClick() {
        sendYi13nEvent("passby_buses_sort") {
            setSpaceId(spaceId)
        }
    }

    override fun trackScreenView() {
        sendScreenView(Screen.PassbyBuses) { setSpaceId(spaceId) }
    }

    override fun trackAddStops(addAll: Boolean) {
        sendYi13nEvent("passby_buses_add") {
            setSpaceId(spaceId)
            // The boolean is sent as the string "yes" or "no".
            extras { putFromPathKey(EventParam.ADD_ALL, if (addAll) "yes" else "no") }
        }
    }
}
