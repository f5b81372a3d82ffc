/*
 * Holds one composable lambda, keyed by a fixed integer, which passes the nearby icon resource and
 * its description string to d0_2.a, and skips or traces around that call.
 */
package app.nearby

import S.d0_2
import E0.e_2
import E0.i_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.resources2.ResourceIds2
import app.resources2.ResourceIds
import b0.c_2

object NearbyComposables {
    @Suppress("UNCHECKED_CAST")
    val nearbyComposable: (Composer, Int) -> Unit = c_2.c(
        -1175042765,
        false,
    ) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are each guarded by isTraceInProgress, so an end is emitted only
            // while tracing is active.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1175042765,
                    changed,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.nearby.ComposableSingletons\$NearbyActivityKt.lambda-1.<anonymous> (NearbyActivity.kt:165)"
                )
            }
            d0_2.a(
                e_2.d(ResourceIds.nearbyIcon, composer, 0),
                i_2.a(ResourceIds2.nearbyIconDescription, composer, 0),
                null,
                0L,
                composer,
                0,
                12,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit
}
