/*
 * Holds three composable lambdas for the breaking news screen, each created once with a fixed key:
 * a top app bar titled from a string resource, a loading placeholder item and a load-more item for
 * lazy lists. Each lambda checks its changed bit flags and skips to the end of its group when no
 * relevant bits are set and the composer is skipping. Otherwise it runs its body, with trace start
 * and end calls made only while a trace is in progress.
 */
package app.breakingnews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import app.bus.style.TitledTopAppBar
import app.resources2.ResourceIds2

object BreakingNewsSingletons {
    val iconLambda: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -950308268,
        false,
        object : Function2<Composer, Int, Unit> {
            override fun invoke(composer: Composer, changed: Int) {
                // The body is skipped only when the low two bits of changed equal 0x2 and the
                // composer is skipping. For example, changed 0x2 with skipping true skips, while
                // 0x3 always recomposes.
                if (changed and 0x3 != 0x2 || !composer.skipping) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -950308268,
                            changed,
                            -1,
                            "com.quatador.mobile.client.android.abu.bus.breakingnews.ComposableSingletons\$BreakingNewsActivityKt.lambda-1.<anonymous> (BreakingNewsActivity.kt:109)"
                        )
                    }
                    // Last three parameters use their defaults (mask 14)
                    TitledTopAppBar(
                        stringResource(
                            ResourceIds2.breakingNewsTitle,
                            composer,
                            0
                        ), null, null, null, composer, 0, 14
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    // Skipping keeps the previously composed output of this group.
                    composer.skipToGroupEnd()
                }
            }
        }) as Function2<Composer, Int, Unit>

    /**
     * The index argument is not used. The body is skipped only when changed masked with 0x81
     * equals 0x80 and the composer is skipping. For example, 0x80 can skip, while 0x81 always
     * recomposes.
     */
    val itemsLambda: Function4<LazyItemScope, Int, Composer, Int, Unit> = composableLambdaInstance(
        -1085891422,
        false
    ) { PrevItemKey: LazyItemScope, index: Int, composer: Composer, changed: Int ->
        if (changed and 0x81 != 0x80 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1085891422,
                    changed,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.breakingnews.ComposableSingletons\$BreakingNewsActivityKt.lambda-2.<anonymous> (BreakingNewsActivity.kt:226)"
                )
            }
            // All twelve parameters use their defaults (mask 4095)
            breakingNewsLoadingItem(
                0.0f, 0.0f, 0L, 0L, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                composer, 0, 0, 4095
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously composed output of this group.
            composer.skipToGroupEnd()
        }
    } as Function4<LazyItemScope, Int, Composer, Int, Unit>

    val itemLambda: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -868995193, false,
        object : Function3<LazyItemScope, Composer, Int, Unit> {
            override fun invoke(
                PrevItemKey: LazyItemScope,
                composer: Composer,
                IndexInCollection: Int
            ) {
                // Here the parameter named IndexInCollection holds the changed flags. The body is
                // skipped only when its 0x11 bits equal 0x10 and the composer is skipping. For
                // example, 0x10 can skip, while 0x11 always recomposes.
                if (IndexInCollection and 0x11 == 0x10 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -868995193,
                            IndexInCollection,
                            -1,
                            "com.quatador.mobile.client.android.abu.bus.breakingnews.ComposableSingletons\$BreakingNewsActivityKt.lambda-3.<anonymous> (BreakingNewsActivity.kt:357)"
                        )
                    }
                    // Called with changed flags of 0.
                    breakingNewsLoadMoreItem(composer, 0)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
        }) as Function3<LazyItemScope, Composer, Int, Unit>
}
