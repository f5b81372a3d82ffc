/*
 * Same pattern as HighSpeedRailLambda1, but for the outer_circle_icon painter and its description,
 * which are handed to d0_2.a with null, 0L, 0 and 12 as the remaining arguments.
 */
package app.railway

import S.d0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds
import app.resources2.ResourceIds2

internal object HighSpeedRailLambda2 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                // The trace key matches the key that HighSpeedRailSingletons.lambda2 registers, so
                // trace events line up with that composable lambda.
                traceEventStart(-741493646, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-2.<anonymous> (HighSpeedRailActivity.kt:387)")
            }
            d0_2.a(
                painterResource(ResourceIds.outer_circle_icon, composer, 0),
                stringResource(ResourceIds2.outer_circle_icon_description, composer, 0),
                null,
                0L,
                composer,
                0,
                12
            );
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the content emitted earlier stays in place.
            composer.skipToGroupEnd()
        }
    }
}
