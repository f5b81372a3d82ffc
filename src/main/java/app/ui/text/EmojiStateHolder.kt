/*
 * Reports as a Compose State whether EmojiCompat has loaded its emoji data. The state is built
 * once EmojiCompat is configured, either at construction or on a later getState call. It is
 * swapped for another state when loading succeeds or fails.
 */
package app.ui.text

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.emoji2.text.EmojiCompat

internal class EmojiStateHolder : EmojiStateSource {

    private var state: State<Boolean>? =
        if (EmojiCompat.isConfigured()) createLoadState() else null

    private fun createLoadState(): State<Boolean> {
        val config = EmojiCompat.get()
        // 1: emoji data has already been loaded successfully
        return if (config.loadState == 1) {
            ConstantBooleanState(true)
        } else {
            val loadedState = mutableStateOf(false)
            val listener = object : EmojiCompat.InitCallback() {
                override fun onFailed(throwable: Throwable?) {
                    // On failure only the stored state is swapped, so a loadedState already handed
                    // to callers stays false.
                    state = CacheMerger.notLoadedState()
                }

                override fun onInitialized() {
                    loadedState.value = true
                    state = ConstantBooleanState(true)
                }
            }
            config.registerInitCallback(listener)
            loadedState
        }
    }

    override fun getState(): State<Boolean> =
        state ?: if (EmojiCompat.isConfigured()) {
            createLoadState().also { state = it }
        } else {
            CacheMerger.notLoadedState()
        }
}
