/*
 * Gives one shared access point that forwards state requests to an EmojiStateHolder.
 */
package app.ui.text

import androidx.compose.runtime.State

object EmojiStateRegistry : EmojiStateSource {

    private var delegate: EmojiStateSource = EmojiStateHolder()

    override fun getState(): State<Boolean> = delegate.getState()
}
