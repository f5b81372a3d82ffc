/*
 * Reports route-planning place-picker actions to analytics. Six methods each send one named event,
 * and trackPlacePicker sends a screen view instead. Every call is tagged with the same space id.
 * The methods keep no other state, so they can be called in any order.
 */
package app.routeplanning

import app.analytics2.Screen
import app.analytics2.SpaceId
import app.util3.sendScreenView
import app.util3.sendYi13nEvent

class RoutePlanningAnalytics : AutocompleteController {
    /**
     * Shared by every method so all events and the screen view are attributed to the space picker.
     */
    private val pickerSource = SpaceId.SpacePicker

    override fun trackSearchNearby() = sendYi13nEvent("route_planning_search_nearby") {
        setSpaceId(pickerSource)
    }

    override fun trackSpotCurrent() = sendYi13nEvent("route_planning_spot_current") {
        setSpaceId(pickerSource)
    }

    override fun trackSpotThis() = sendYi13nEvent("route_planning_spot_this") {
        setSpaceId(pickerSource)
    }

    /**
     * Records entering the place picker screen as a screen view rather than as an event.
     */
    override fun trackPlacePicker() = sendScreenView(Screen.PlacePicker) {
        setSpaceId(pickerSource)
    }

    override fun trackSpotNearby() = sendYi13nEvent("route_planning_spot_nearby") {
        setSpaceId(pickerSource)
    }

    override fun trackSpotMap() = sendYi13nEvent("route_planning_spot_map") {
        setSpaceId(pickerSource)
    }

    override fun trackSpotMapPoi() = sendYi13nEvent("route_planning_spot_map_poi") {
        setSpaceId(pickerSource)
    }
}
