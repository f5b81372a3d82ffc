/*
 * Analytics screen-view action that only attaches the given space id to the screen view being
 * built.
 */
package com.weltevio.bustracker.activities

import app.analytics2.ScreenView as I13nScreenViewBuilder
import app.analytics2.SpaceId as I13nSpaceId

internal class ScheduleTrackAction(private val spaceId: I13nSpaceId) : (I13nScreenViewBuilder) -> Unit {
    override fun invoke(receiver: I13nScreenViewBuilder) {
        receiver.setSpaceId(spaceId)
    }
}
