/*
 * Forwards each lifecycle event of an owner to a callback while the composable is in composition,
 * then reports ON_DESTROY when the composable leaves or the owner changes.
 */
package app.util3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
fun OnLifecycleEvent(
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    onEvent: (owner: LifecycleOwner, event: Lifecycle.Event) -> Unit
) {
    val currentOnEvent by rememberUpdatedState(onEvent)

    // Keyed on owner: a new owner disposes the old observer, which sends ON_DESTROY, and then
    // registers on the new lifecycle.
    DisposableEffect(owner) {
        val lifecycle = owner.lifecycle
        val observer = LifecycleEventObserver { eventOwner, event ->
            currentOnEvent(eventOwner, event)
        }

        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Sent even when the real lifecycle is not destroyed, so callers can treat leaving
            // composition as the end.
            currentOnEvent(owner, Lifecycle.Event.ON_DESTROY)
        }
    }
}
