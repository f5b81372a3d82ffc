/*
 * Defines a composition local that holds an optional set of composition entries, null by default.
 */
package app.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val listenersState: ProvidableCompositionLocal<Set<CompositionEntry>?> = staticCompositionLocalOf(ListenersFactory)
