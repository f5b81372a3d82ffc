/*
 * Caches a typeface read from a State and reports when that State, or any parent entry's State,
 * has changed since.
 */
package app.ui.text

import android.graphics.Typeface
import androidx.compose.runtime.State

internal class TypefaceEntry(
    private val state: State<Any?>,
    private val parent: TypefaceEntry? = null
) {

    private val cachedValue = state.value

    fun getTypeface(): Typeface = cachedValue as Typeface

    fun needsReload(): Boolean =
        state.value !== cachedValue ||
                (parent?.needsReload() == true)
}
