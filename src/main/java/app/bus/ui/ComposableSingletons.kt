package app.bus.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds a shared empty composable lambda.
object ComposableSingletons {
    /**
     * Created once with tracking off. The body draws nothing.
     */
    val lambda = composableLambdaInstance(-947059774, false) { _: Composer?, _: Int ->
    }
}
