package com.weltevio.bustracker.activities

import bus.shared.tracking.i13n.params.I13nEventBuilder
import bus.shared.tracking.i13n.params.I13nSpaceId

/**
 * Tags a station picker event the same way, e.g. select_station → done.
 */
class StationPickerTrackAction(
    private val spaceId: I13nSpaceId,
    private val action: String,
    private val label: String
) : (I13nEventBuilder) -> Unit {

    override fun invoke(receiver: I13nEventBuilder) {
        receiver.setSpaceId(spaceId)
        receiver.params {
            put(action, label)
        }
    }
}
