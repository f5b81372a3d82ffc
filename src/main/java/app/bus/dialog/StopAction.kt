/*
 * Sealed set of stop outcomes in which only StopDelete and StopAdded carry data.
 */
package app.bus.dialog

import app.model.Stop

sealed class StopAction {
    object StopNone: StopAction()
    object StopAlways: StopAction()
    data class StopDelete(val groupId: Int, val stop: Stop): StopAction()
    data class StopAdded(val added: Boolean): StopAction()
    object StopIgnored: StopAction()
}
