/*
 * Holds which dialog should be shown as one observable value: callers push a DialogState through
 * setDialog, and observers collect dialog, which starts at Hidden and always holds the latest
 * state set.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import app.bus.dialog.ActionSheetFragment
import app.bus.dialog.RouteAction
import app.bus.input.Action
import app.bus.input.StopEvent
import app.collections.ItemList
import app.model.Stop
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import promo.popup.PopUp

class PassByDialogHolder {

    /**
     * Each subclass carries only the data its dialog needs, while Hidden and Dismissed are
     * separate states with no payload.
     */
    sealed class DialogState {
        object Hidden : DialogState()

        data class PendingActionDialog(
            val pendingAction : StopEvent,
            val stop : Stop
        ) : DialogState()

        data class ActionDialog(
            val stopAction : ItemList<Action<RouteAction>>,
            val stop : Stop,
            val sender: ActionSheetFragment.ActionClickListener
        ) : DialogState()

        data class AddAllStop(val name: String, val stops: ItemList<Stop>) : DialogState()
        data class AppPromo(val popup: PopUp) : DialogState()
        data class Error(val throwable: Throwable) : DialogState()
        object Dismissed : DialogState()

    }

    private val dialogFlow = MutableStateFlow<DialogState>(DialogState.Hidden)
    val dialog : StateFlow<DialogState> = dialogFlow.asStateFlow()

    /**
     * StateFlow skips a value equal to the current one, so setting an equal data-class state again
     * emits nothing to collectors.
     */
    fun setDialog(newDialog : DialogState){
        dialogFlow.value = newDialog
    }
}
