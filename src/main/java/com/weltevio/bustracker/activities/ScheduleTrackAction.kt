package com.weltevio.bustracker.activities

import bus.shared.tracking.i13n.params.I13nScreenViewBuilder
import bus.shared.tracking.i13n.params.I13nSpaceId

/**
 * Tags a screen view with the space id only.
 */
class ScheduleTrackAction(private val spaceId: I13nSpaceId) : (I13nScreenViewBuilder) -> Unit {
    override fun invoke(receiver: I13nScreenViewBuilder) {
        receiver.setSpaceId(spaceId)
    }
}
