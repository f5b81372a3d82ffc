/*
 * Composable body that draws the timetable header. It resolves a title string, a subtitle string
 * and the header_text color, then passes all three to showTimetableHeader.
 */
package app.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import app.resources2.ColorResources
import app.resources2.ResourceIds2

internal object HighSpeedRailLambda3 : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(2081009416, changed, -1, "com.example.mobile.client.android.abu.bus.railway.ComposableSingletons\$HighSpeedRailActivityKt.lambda-3.<anonymous> (HighSpeedRailActivity.kt:764)")
            }
            // Each resource is resolved through the composer on every pass that is not skipped.
            // The 0 after composer is the changed mask handed to showTimetableHeader.
            showTimetableHeader(
                stringResource(ResourceIds2.timetable_header_title, composer, 0),
                stringResource(ResourceIds2.timetable_header_subtitle, composer, 0),
                colorResource(ColorResources.header_text, composer, 0),
                composer,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped passes reuse the header already emitted.
            composer.skipToGroupEnd()
        }
    }
}
