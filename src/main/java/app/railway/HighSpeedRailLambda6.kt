/*
 * Composable body that shows one train type and code pair. It calls showTrainTypeAndCode with a
 * color from w0_2.d, a one-character label and the code "1234".
 */
package app.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import m0.w0_2

/* compiled from: HighSpeedRailActivity.kt */
internal object HighSpeedRailLambda6 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(472280668, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-6.<anonymous> (HighSpeedRailActivity.kt:981)")
            }
            // null fills the fourth parameter. 438 is the changed mask, and 8 is the trailing
            // integer argument after the composer.
            showTrainTypeAndCode(
                w0_2.d(4278190080L), "跳",
                "1234", null, composer, 438, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
