/*
 * Composable body that renders one schedule entry from a sample TrainSchedule2, built again on
 * each pass that is not skipped.
 */
package app.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.train.TrainSchedule2

/* compiled from: HighSpeedRailActivity.kt */
internal object HighSpeedRailLambda9 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    482154682,
                    changed,
                    -1,
                    "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-9.<anonymous> (HighSpeedRailActivity.kt:1212)"
                )
            }

            // The fourth argument is read after the third and adds 60000 ms, so it lies about one
            // minute later. For example, if the third value is 1000, the fourth is around 61000.
            showTrainScheduleItem(
                TrainSchedule2("1234","站名",
                    System.currentTimeMillis(), System.currentTimeMillis() + 60000L
            ), composer,0
        )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped passes keep the entry already shown.
            composer.skipToGroupEnd()
        }
    }
}
