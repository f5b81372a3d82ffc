/*
 * Composable body that renders one clockwise timetable row from fixed sample data. It builds a
 * TrainTimetable with literal codes and a stop list, plus a one-entry train type map, and shows
 * them with the English locale.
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
internal object HighSpeedRailLambda4 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(347294310, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-4.<anonymous> (HighSpeedRailActivity.kt:826)")
            }
            // The timetable's third field "999" matches both the map key and the TrainType's first
            // field, which keeps the row and its type entry consistent. Both timestamps are read
            // again on each non-skipped pass, so the times follow the current clock.
            showTimetableItemClockwise(
                TrainTimetable("1234","5678","999",
                    "5566","route","0",
                    "左營 - 南港", "左營, 臺中, 板橋, 臺北, 南港",
                    System.currentTimeMillis(), System.currentTimeMillis(),"delayMessage"), a_2.h(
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
