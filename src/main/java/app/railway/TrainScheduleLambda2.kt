/*
 * Composable body that emits nothing. Apart from optional trace start and end events, a
 * non-skipped pass returns without drawing, and a skipped pass calls skipToGroupEnd.
 */
package app.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/* compiled from: TrainScheduleHomeActivity.kt */
internal object TrainScheduleLambda2 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, it: Int) {
        if ((it and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                // The trace key matches the key registered for TrainScheduleSingletons.lambda2.
                traceEventStart(1567832556, it, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$TrainScheduleHomeActivityKt.lambda-2.<anonymous> (TrainScheduleHomeActivity.kt:101)")
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
