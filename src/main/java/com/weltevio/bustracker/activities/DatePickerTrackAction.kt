/*
 * Analytics event action that tags an event with the given space id and records the
 * action-to-label pair in its extras.
 */
package com.weltevio.bustracker.activities

import app.analytics2.ViewEvent as I13nEventBuilder
import app.analytics2.SpaceId as I13nSpaceId

internal class DatePickerTrackAction(private val spaceId: I13nSpaceId, private val action: String, private val label: String) :
    (I13nEventBuilder) -> Unit {

    override fun invoke(receiver: I13nEventBuilder) {
        receiver.setSpaceId(spaceId)
        receiver.extras {
            put(action, label)
        }
    }
}
