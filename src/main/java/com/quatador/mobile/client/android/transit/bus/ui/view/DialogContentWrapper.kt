/*
 * Wraps a dialog-scoped composable so it can be skipped when dialogScope is unchanged and can emit
 * a trace section around it. Only dialogScope's change bits are forwarded to content.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import B.h_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DialogContentWrapper(
    private val content: (h_2, Composer, Int) -> Unit,
) : (h_2, Composer, Int) -> Unit {

    fun renderContent(dialogScope: h_2, composer: Composer, changed: Int) {
        var dirty = changed
        // An unknown state (0) for dialogScope is resolved against the composer: the result is 4
        // if it changed and 2 if not.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or if (composer.changed(dialogScope)) 4 else 2
        }
        // For example, changed 0x10 with dialogScope unchanged becomes 0x12 and is skipped, but it
        // renders if dialogScope changed.
        if ((dirty and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1301702254, dirty, -1, "com.quatador.mobile.client.android.abu.bus.ui.view.LorsaLia.<anonymous>.<anonymous> (LorsaLiaDefaults.kt:568)")
            }
            content(dialogScope, composer, dirty and 0xe)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    override fun invoke(p1: h_2, p2: Composer, p3: Int) = renderContent(p1, p2, p3)
}
