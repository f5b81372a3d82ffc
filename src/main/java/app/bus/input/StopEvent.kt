/*
 * Closed set of events, each carrying the Stop it concerns, so a when over StopEvent can cover
 * every case; only StopDelete also carries a group id.
 */
package app.bus.input

import app.model.Stop

sealed class StopEvent {
    abstract val stop: Stop

    data class StopAdd(override val stop: Stop) : StopEvent()
    data class StopDelete(val groupId: Int, override val stop: Stop) : StopEvent()
    data class GetOnAlarm(override val stop: Stop) : StopEvent()
    data class GetOffAlarm(override val stop: Stop) : StopEvent()
    data class AlarmPermissionRequest(override val stop: Stop) : StopEvent()
    data class NotificationPermissionRequest(override val stop: Stop) : StopEvent()
}
