/*
 * Composable body that shows the train schedule icon. It resolves the train_schedule_icon painter
 * and its description text and passes them to d0_2.a, with null, 0L, 0 and 12 filling the other
 * arguments.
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

/* compiled from: TrainScheduleHomeActivity.kt */
internal object TrainScheduleLambda1 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, it: Int) {
        // Here the changed mask is named it. The body runs unless its low two bits are 2 and the
        // composer is skipping; in that case skipToGroupEnd keeps the earlier output.
        if ((it and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1416117804, it, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$TrainScheduleHomeActivityKt.lambda-1.<anonymous> (TrainScheduleHomeActivity.kt:73)")
            }
            d0_2.a(
                painterResource(ResourceIds.train_schedule_icon, composer, 0),
                stringResource(ResourceIds2.train_schedule_icon_description, composer, 0),
                null,
                0L,
                composer,
                0,
                12
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
