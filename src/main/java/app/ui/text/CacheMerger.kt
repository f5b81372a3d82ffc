/*
 * Hands out one shared ConstantBooleanState created with false.
 */
package app.ui.text

import androidx.compose.runtime.State

internal object CacheMerger {
    private val notLoaded: State<Boolean> = ConstantBooleanState(false)

    fun notLoadedState(): State<Boolean> = notLoaded
}
