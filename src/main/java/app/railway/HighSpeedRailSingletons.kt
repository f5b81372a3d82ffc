/*
 * Holds one shared composable-lambda instance for each of the nine HighSpeedRailLambda bodies. The
 * instances are created once, when the object is first accessed, so callers reuse the same
 * instance instead of making a new lambda on every composition.
 */
package app.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons used by HighSpeedRailActivity.
 */
@Suppress("UNCHECKED_CAST")
object HighSpeedRailSingletons {
    /**
     * Each key equals the traceEventStart key inside the wrapped body. false is the tracked flag,
     * and the cast restores the plain function type.
     */
    val lambda1: (Composer, Int) -> Unit = composableLambdaInstance(643716475, false, HighSpeedRailLambda1) as (Composer, Int) -> Unit
    val lambda2: (Composer, Int) -> Unit = composableLambdaInstance(-741493646, false, HighSpeedRailLambda2) as (Composer, Int) -> Unit
    val lambda3: (Composer, Int) -> Unit = composableLambdaInstance(2081009416, false, HighSpeedRailLambda3) as (Composer, Int) -> Unit
    val lambda4: (Composer, Int) -> Unit = composableLambdaInstance(347294310, false, HighSpeedRailLambda4) as (Composer, Int) -> Unit
    val lambda5: (Composer, Int) -> Unit = composableLambdaInstance(-426101852, false, HighSpeedRailLambda5) as (Composer, Int) -> Unit
    val lambda6: (Composer, Int) -> Unit = composableLambdaInstance(472280668, false, HighSpeedRailLambda6) as (Composer, Int) -> Unit
    val lambda7: (Composer, Int) -> Unit = composableLambdaInstance(-552877393, false, HighSpeedRailLambda7) as (Composer, Int) -> Unit
    val lambda8: (Composer, Int) -> Unit = composableLambdaInstance(561608948, false, HighSpeedRailLambda8) as (Composer, Int) -> Unit
    val lambda9: (Composer, Int) -> Unit = composableLambdaInstance(482154682, false, HighSpeedRailLambda9) as (Composer, Int) -> Unit
}
