/*
 * Counterclockwise counterpart of HighSpeedRailLambda4. It builds a sample TrainTimetable and a
 * one-entry TrainType map, then hands both to showTimetableItemCounterclockwise with the English
 * locale.
 */
package app.railway

import Yf.a_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.settings.SettingsHelper
import app.train.TrainTimetable
import app.train.TrainType
import m0.u0_2
import m0.w0_2

/* compiled from: HighSpeedRailActivity.kt */
internal object HighSpeedRailLambda5 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-426101852, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-5.<anonymous> (HighSpeedRailActivity.kt:905)")
            }
            // Differs from the clockwise sample in its sixth field, which is "1" instead of "0",
            // and in listing the same stops in reverse order.
            val timetableItem = TrainTimetable("1234","5678","999",
                "5566","route","1",
                "南港 - 左營",
                "南港, 臺北, 板橋, 臺中, 左營",
                System.currentTimeMillis(), System.currentTimeMillis(),"delayMessage")

            // The map key "999" equals the timetable's third field, and TrainType repeats it as
            // its first field. 384 is the changed mask passed after the composer.
            showTimetableItemCounterclockwise(
                timetableItem,
                a_2.h(
                    mapOf(
                        "999" to
                            TrainType("999","NAME",
                                w0_2.j(u0_2.b.e())
                            )
                    )
                ),
                SettingsHelper.AppLocale.English,
                composer,
                384,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
