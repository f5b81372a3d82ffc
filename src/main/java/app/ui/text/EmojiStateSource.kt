/*
 * Any provider of a Boolean State for emoji loading implements this.
 */
package app.ui.text

import androidx.compose.runtime.State

interface EmojiStateSource {
    fun getState(): State<Boolean>
}
