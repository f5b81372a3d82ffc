package app.tracker.ui

import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView

/**
 * Sends analytics events for vehicle tracking, each tagged with the same space id; the sort and
 * add events record the user's choice as "save" or "cancel".
 */
class VehicleTrackingAnalytics {
    val screen: SpaceId = SpaceId.VehicleTracking
    
    val category: Screen = Screen.VehicleTracking
    
    fun logScreenView() {
        // The Screen value in category names the view, and the SpaceId in screen is attached as
        // its space id.
        yi13nSendScreenView(category) {
            setSpaceId(screen)
        }
    }
    
    fun logSortTracking(save: Boolean) {
        yi13nSend("vehicle_tracking_sort") {
            setSpaceId(screen)
            extras {
                // A true save records "save"; false records "cancel".
                put(EventParam.SORT_TRACKING.key, if (save) "save" else "cancel")
            }
        }
    }
    
    fun logAddTracking(save: Boolean) {
        yi13nSend("vehicle_tracking_add") {
            setSpaceId(screen)
            extras {
                // Same mapping as the sort event, under the add-tracking key.
                put(EventParam.ADD_TRACKING.key, if (save) "save" else "cancel")
            }
        }
    }
}
