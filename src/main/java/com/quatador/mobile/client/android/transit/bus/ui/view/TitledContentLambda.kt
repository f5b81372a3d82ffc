/*
 * Shows LorsaLiaTextBody with a fixed title and body state as a composable (Composer, Int) lambda,
 * and emits a trace section while it draws.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import x.U_2

/**
 * Content lambda for titled dialog with text body.
 */
internal class TitledContentLambda(
    private val title: String,
    private val textBodyState: U_2,
) : (Composer, Int) -> Unit {

    fun renderContent(composer: Composer, changed: Int) {
        // This lambda has no parameters of its own, so the flags are the only skip test: changed 2
        // while the composer is skipping skips, while changed 3 or 0 renders.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1849784516, changed, -1, "com.quatador.mobile.client.android.abu.bus.ui.view.LorsaLia.<anonymous>.<anonymous> (LorsaLiaDefaults.kt:276)")
            }

            // Passing 0 leaves LorsaLiaTextBody to compare title and textBodyState itself.
            LorsaLiaTextBody(title, textBodyState, composer, 0)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    override fun invoke(p1: Composer, p2: Int) = renderContent(p1, p2)
}
