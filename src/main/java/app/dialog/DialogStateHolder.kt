package app.dialog

import app.bus.dashboard.Prompt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the one prompt a screen shows; a new prompt replaces the current one.
 */
class DialogStateHolder {
    private val state = MutableStateFlow<Prompt?>(null)

    val dialogFlow: StateFlow<Prompt?> = state.asStateFlow()

    fun show(prompt: Prompt) {
        state.value = prompt
    }

    fun dismiss() {
        state.value = null
    }
}
