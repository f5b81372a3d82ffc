package app.ui2

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.settings.LifecycleRegistryOwner
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * [HorizontalPager] that reports settled page changes through [onPageChanged].
 */
@Composable
fun BusHorizontalPager(
    modifier: Modifier = Modifier,
    pagerState: PagerState,
    key: ((Int) -> Any)? = null,

    /**
     * Invoked only when the page is settled on a new index.
     */
    onPageChanged: ((Int) -> Unit)? = null,
    pageContent: @Composable (pageIndex: Int) -> Unit,
) {
    /**
     * Prevent [onPageChanged] from being triggered for the first index at launch.
     */
    var ignoreCallback by remember { mutableStateOf(true) }
    val currentOnPageChanged by rememberUpdatedState(onPageChanged)

    // ignoreCallback is not reset when pagerState changes, so a restarted collection reports its
    // first settled page.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }
            .collect {
                // snapshotFlow emits the current settledPage first, which is the launch page and
                // is swallowed; later values come only when it changes.
                if (ignoreCallback) {
                    ignoreCallback = false
                } else {
                    currentOnPageChanged?.invoke(it)
                }
            }
    }

    HorizontalPager(
        state = pagerState,
        modifier = modifier,
        key = key,
    ) { pageIndex ->
        pageContent(pageIndex)
    }
}

/**
 * Remember a [LifecycleRegistryOwner] for [page] of [pagerState].
 *
 * - [Lifecycle.Event.ON_PAUSE] if [page] doesn't match [PagerState.currentPage]
 * - [Lifecycle.Event.ON_RESUME] if [page] matches [PagerState.currentPage]
 * - Events of [LocalLifecycleOwner] are forwarded while [page] is the current page
 * - [Lifecycle.Event.ON_DESTROY] when leaving the composition
 */
@Composable
fun rememberPagerPageLifecycleOwner(
    page: Int,
    pagerState: PagerState,
): LifecycleRegistryOwner {
    // Create a [LifecycleRegistryOwner] for each page
    val lifecycleOwner = remember { LifecycleRegistryOwner() }

    // Pause the page whenever it is not pagerState.currentPage
    LaunchedEffect(pagerState, page) {
        // currentPage flips mid-swipe to the closest page, so resume and pause happen before
        // settling; distinctUntilChanged passes only visibility changes.
        snapshotFlow { pagerState.currentPage }
            .map { it == page }
            .distinctUntilChanged()
            .collect { isVisible ->
                if (isVisible) {
                    // Current page visible: Resume
                    lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                } else {
                    // Current page off-screen: Pause
                    lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
            }
    }

    val currentLifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(currentLifecycleOwner) {
        // currentPage is read when each host event arrives, so off-screen pages keep their own
        // paused state.
        val observer = LifecycleEventObserver { _, event ->
            // Only trigger the event if the index corresponds to the current page.
            if (pagerState.currentPage != page) return@LifecycleEventObserver

            lifecycleOwner.handleLifecycleEvent(event)
        }
        // addObserver replays events up to the host's current state, so the current page catches
        // up at once.
        currentLifecycleOwner.lifecycle.addObserver(observer)
        onDispose { currentLifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit so the destroy fires only on leaving the composition, not when page or
    // pagerState change.
    DisposableEffect(Unit) {
        onDispose {
            // Destroy the page's lifecycle when it leaves the composition.
            lifecycleOwner.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    return lifecycleOwner
}
