/*
 * Composable body that shows one icon. It loads the inner_circle_icon painter and its description
 * string and passes them to d0_2.a, and it does no work when Compose allows the pass to be
 * skipped.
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

/* compiled from: HighSpeedRailActivity.kt */
internal object HighSpeedRailLambda1 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // The body runs unless the low two bits of changed are 2 and the composer is skipping. For
        // example, changed 0 always draws, while changed 2 during a skipping pass jumps to the
        // group end.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(643716475, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-1.<anonymous> (HighSpeedRailActivity.kt:376)")
            }
            d0_2.a(
                painterResource(ResourceIds.inner_circle_icon, composer, 0),
                stringResource(ResourceIds2.inner_circle_icon_description, composer, 0),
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
            composer.skipToGroupEnd()
        }
    }
}
