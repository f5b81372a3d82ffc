package app.bus.trip

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import app.bus.style.TitledTopAppBar
import app.resources2.ResourceIds2

object TripComposables {
    // Top app bar showing the trip title
    val content = composableLambdaInstance(-1937182183, false) { composer: Composer, i: Int ->
        if ((i and 3) != 2 || !composer.skipping) {
            // Every traceEventStart here must be matched by the traceEventEnd below, so both use
            // the same check.
            if (isTraceInProgress()) {
                traceEventStart(-1937182183, i, -1, "com.quatador.mobile.client.android.abu.bus.trip.ComposableSingletons\$TripActivityKt.lambda-1.<anonymous> (TripActivity.kt:154)")
            }
            val title = stringResource(ResourceIds2.tripTitle2, composer, 0)
            TitledTopAppBar(title, null, null, null, composer, 0, 14)
            if (isTraceInProgress()) {
                traceEventEnd()
                return@composableLambdaInstance
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    }
}
