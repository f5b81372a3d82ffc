/*
 * Holds the composable lambdas for the pass-by screen as single shared instances: two icons whose
 * painter and content description come from resource ids, an empty bottom bar, and a preview that
 * renders a PassbyStop with fixed sample data. Each lambda is built once with
 * composableLambdaInstance, using a fixed key and tracked = false, and is cast to the raw
 * (Composer, Int) -> Unit form. The three properties at the end wrap those raw lambdas as plain
 * @Composable () -> Unit values, so callers can pass them into ordinary composable slots.
 */
package passby

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.model.ArrivalStatus
import app.model.Stop
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.abu.bus.passby.Stop as PassbyStop
import app.estimation2.Estimation
import app.estimation2.EstimationUpdate

/**
 * Composable lambda singletons used by the pass-by screen.
 */
object PassByComposables {
    /**
     * The key is a constant, so each lambda keeps the same identity on every recomposition;
     * tracked = false means it is not recorded for change tracking.
     */
    val addAllIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -447435139,
        tracked = false
    ) @Composable {
        Icon(
            painter = painterResource(ResourceIds.passbyPrimaryIcon),
            contentDescription = stringResource(ResourceIds2.passbyPrimaryIconDescription),
        )
    } as (Composer, Int) -> Unit

    val resetIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1971081844,
        tracked = false
    ) @Composable {
        Icon(
            painter = painterResource(ResourceIds.passbySecondaryIcon),
            contentDescription = stringResource(ResourceIds2.passbySecondaryIconDescription),
        )
    } as (Composer, Int) -> Unit

    /**
     * The body is empty, so the slot takes part in layout but draws nothing.
     */
    val emptyBottomBar: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1366693187,
        tracked = false
    ) @Composable {
    } as (Composer, Int) -> Unit

    val stopPreview: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1457990247,
        tracked = false
    ) @Composable {
        // The sample stop uses fixed literal values, so the preview always shows the same route
        // and stop.
        val stop = Stop(
            "provider 11",
            100,
            "routeName",
            14,
            "p1",
            300,
            "stopName",
            18,
            19.0,
            20.0
        )
        // The sample status is Arrived with no raw data, and both times are 0 with the Tick
        // reason, so the preview does not depend on real time.
        val estimation = EstimationUpdate(
            estimation = Estimation(
                stop = stop,
                status = ArrivalStatus.Arrived,
                raw = null
            ),
            timestamp = 0L,
            elapsedMillis = 0L,
            updateReason = EstimationUpdate.UpdateReason.Tick
        )
        PassbyStop(
            busStop = estimation,
            isTelematicsEnabled = true,
        )
    } as (Composer, Int) -> Unit

    /**
     * Calls the raw lambda with the current composer and 0 as its Int argument, which turns it
     * into a no-argument composable.
     */
    val addAllContent: @Composable () -> Unit = { addAllIcon(currentComposer, 0) }

    val resetContent: @Composable () -> Unit = { resetIcon(currentComposer, 0) }

    val bottomBarContent: @Composable () -> Unit = { emptyBottomBar(currentComposer, 0) }
}
