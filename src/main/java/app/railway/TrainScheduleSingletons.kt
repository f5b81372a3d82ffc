/*
 * Holds the two shared composable-lambda instances for TrainScheduleLambda1 and
 * TrainScheduleLambda2. Each is registered with the same key its body uses for tracing, and with
 * tracked set to false.
 */
package app.railway

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons used by TrainScheduleHomeActivity.
 */
@Suppress("UNCHECKED_CAST")
object TrainScheduleSingletons {
    val lambda1: (Composer, Int) -> Unit = composableLambdaInstance(1416117804, false, TrainScheduleLambda1) as (Composer, Int) -> Unit
    val lambda2: (Composer, Int) -> Unit = composableLambdaInstance(1567832556, false, TrainScheduleLambda2) as (Composer, Int) -> Unit
}
