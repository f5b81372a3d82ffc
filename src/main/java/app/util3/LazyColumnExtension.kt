/*
 * Calls a callback each time scrolling of a lazy list starts, from a coroutine that lives as long
 * as this list state stays in composition.
 */
package app.util3

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

@Composable
fun LazyListState.OnScrolled(onListScrolled: () -> Unit) {
    // The running effect always calls the newest lambda without restarting when the caller passes
    // a different one.
    val currentOnListScrolled by rememberUpdatedState(onListScrolled)
    LaunchedEffect(this) {
        // snapshotFlow emits only on change, so the callback runs once per scroll start, not per
        // frame.
        snapshotFlow { isScrollInProgress }
            .collect { isScrolling ->
                if (isScrolling) {
                    currentOnListScrolled()
                }
            }
    }
}
