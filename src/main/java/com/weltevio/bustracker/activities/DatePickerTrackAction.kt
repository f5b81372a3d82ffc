package com.weltevio.bustracker.activities

import bus.shared.tracking.i13n.params.I13nEventBuilder
import bus.shared.tracking.i13n.params.I13nSpaceId

/**
 * Tags a date picker event with its space id and records action as key and label as value, e.g.
 * select_date → done.
 */
class DatePickerTrackAction(private val spaceId: I13nSpaceId, private val action: String, private val label: String) :
    (I13nEventBuilder) -> Unit {

    override fun invoke(receiver: I13nEventBuilder) {
        receiver.setSpaceId(spaceId)
        receiver.params {
            put(action, label)
        }
    }
}
