/*
 * Holds two composable lambdas that differ only in the drawable resource they use. Each is created
 * once through composableLambdaInstance under a fixed integer key, with tracking off. Each
 * receives a Composer and an Int of change flags and skips its body when allowed. Otherwise it
 * wraps its work in trace events while tracing runs.
 */
package directions.ui

import E0.e_2
import S.d0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import m0.u0_2
import resources.DrawableIds

internal object `ComposableSingletons$DirectionScreenHeaderKt` {
    val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1396268795, false,
        { composer: Composer, i1: Int ->
            if (!((i1 and 0x3) != 2 || !composer.skipping)) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(1396268795, i1, -1, "com.example.mobile.client.android.abu.bus.directions.ui.ComposableSingletons\$DirectionScreenHeaderKt.lambda-1.<anonymous> (DirectionScreenHeader.kt:77)")
                }
                // Passes the header icon and the composer to e_2.d, then hands that result to
                // d0_2.a along with u0_2.b.h() and fixed arguments.
                d0_2.a(e_2.d(DrawableIds.headerIcon, composer, 0), null, null, u0_2.b.h(), composer, 3120, 4)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    ) as Function2<Composer, Int, Unit>

    val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -982195356, false,
        { composer: Composer, i1: Int ->
            if (!((i1 and 0x3) != 2 || !composer.skipping)) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-982195356, i1, -1, "com.example.mobile.client.android.abu.bus.directions.ui.ComposableSingletons\$DirectionScreenHeaderKt.lambda-2.<anonymous> (DirectionScreenHeader.kt:119)")
                }
                // Same as the first lambda, but with headerSecondaryIcon as the resource.
                d0_2.a(e_2.d(DrawableIds.headerSecondaryIcon, composer, 0), null, null, u0_2.b.h(), composer, 3120, 4)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    ) as Function2<Composer, Int, Unit>
}
