/*
 * Analytics event action used by the station picker: it sets the space id and puts the action key
 * with its label into the extras.
 */
package com.weltevio.bustracker.activities

import app.analytics2.ViewEvent as I13nEventBuilder
import app.analytics2.SpaceId as I13nSpaceId

internal class StationPickerTrackAction(
    private val spaceId: I13nSpaceId,
    private val action: String,
    private val label: String
) : (I13nEventBuilder) -> Unit {

    override fun invoke(receiver: I13nEventBuilder) {
        receiver.setSpaceId(spaceId)
        receiver.extras {
            put(action, label)
        }
    }
}
