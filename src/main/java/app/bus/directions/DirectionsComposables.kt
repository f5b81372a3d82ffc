/*
 * Holds a single composable lambda, exposed as content, that draws a TitledTopAppBar titled with
 * string resource StringIds.r2.
 */
package app.bus.directions

import E0.i_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.o_2
import app.bus.style.TitledTopAppBar
import app.resources2.StringIds
import b0.c_2

internal object DirectionsComposables {
    @JvmField
    val content: (l_2, Int) -> Unit = c_2.c(
        -2097212198,
        false,
        DirectionsContentLambda
    ) as (l_2, Int) -> Unit

    private object DirectionsContentLambda : (l_2, Int) -> Unit {
        fun render(composer: l_2, i: Int) {
            // The bar is drawn unless the low two bits of i equal 2 and composer.k() returns true.
            // For example, i = 6 gives 6 and 3 = 2, so k() alone decides, and the other path calls
            // composer.L().
            if (i and 3 != 2 || !composer.k()) {
                if (o_2.K()) {
                    o_2.W(
                        -2097212198,
                        i,
                        -1,
                        "com.quatador.mobile.client.android.abu.bus.directions.ComposableSingletons\$DirectionsActivityKt.lambda-1.<anonymous> (DirectionsActivity.kt:81)"
                    )
                }
                TitledTopAppBar(
                    i_2.a(StringIds.r2, composer, 0),
                    null,
                    null,
                    null,
                    composer,
                    0,
                    14,
                )
                if (o_2.K()) {
                    o_2.V()
                    return
                }
                return
            }
            composer.L()
        }

        override fun invoke(composer: l_2, i: Int) {
            render(composer, i)
        }
    }
}
