/*
 * Holds three shared composable lambdas for the settings screen: a top bar titled with the
 * settings string, a list item that shows the widget category, and a bottom-sheet body that
 * introduces widget pinning. Each lambda is a private object implementing a function type. It is
 * wrapped once by composableLambdaInstance with a fixed key and tracked = false, then cast to the
 * plain function type that callers invoke. Every body follows one pattern: it skips to its group
 * end when its change flags and the composer allow skipping. Otherwise it draws inside an optional
 * trace span that uses the same key as its lambda.
 */
package settings

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import resources.R
import style.TitledTopAppBar
import app.util3.isPinSupported
import app.util3.requestPinFavoriteWidget

internal object ComposableSingletons {
    /**
     * Created once with the object and handed out as a plain (Composer, Int) lambda, so its key
     * and body stay the same for every caller.
     */
    val iconComposable: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -772096816,
        tracked = false,
        block = SettingsIconComposable
    ) as (Composer, Int) -> Unit
    /**
     * Takes a LazyItemScope receiver, so it is invoked as the content of a lazy list item.
     */
    val itemComposable: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 201705268,
        tracked = false,
        block = SettingsItemComposable
    ) as (LazyItemScope, Composer, Int) -> Unit
    /**
     * Takes a ColumnScope receiver, so it runs inside a column-shaped container such as a sheet
     * body.
     */
    val bottomSheetComposable: (
        ColumnScope,
        Composer,
        Int
    ) -> Unit = composableLambdaInstance(
        key = 291000982,
        tracked = false,
        block = WidgetBottomSheetComposable
    ) as (ColumnScope, Composer, Int) -> Unit

    private object SettingsIconComposable : Function2<Composer, Int, Unit> {
        override operator fun invoke(
            p1: Composer,
            p2: Int
        ): Unit {
            // Draws unless the two low bits of p2 equal 2 and the composer is skipping. For
            // example, p2 = 2 on a skipping pass goes straight to skipToGroupEnd, while p2 = 0 or
            // 1 always draws.
            if (p2 and 3 != 2 || !p1.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -772096816,
                        p2,
                        -1,
                        "com.quatador.mobile.client.android.abu.bus.settings.ComposableSingletons\$SettingsActivityKt.lambda-1.<anonymous> (SettingsActivity.kt:418)"
                    )
                }
                // Only the title is supplied, from R.string.settings; the three other parameters
                // are passed as null.
                TitledTopAppBar(stringResource(R.string.settings, p1, 0), null, null, null, p1, 0, 14)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                p1.skipToGroupEnd()
            }
        }
    }

    private object SettingsItemComposable : Function3<LazyItemScope, Composer, Int, Unit> {
        override operator fun invoke(
            p1: LazyItemScope,
            p2: Composer,
            p3: Int
        ): Unit {
            var flags = p3
            // Only when the 0x6 bits are clear does it ask the composer about p1: a changed scope
            // adds 4 and an unchanged one adds 2. So p3 = 16 with an unchanged scope becomes 18.
            if (flags and 0x6 == 0) {
                flags = flags or if (p2.changed(p1)) {
                    4
                } else {
                    2
                }
            }
            // Skips only when the bits under 0x13 equal 18 on a skipping pass. With a changed
            // scope, 16 becomes 20, which masks to 16, so the item is drawn.
            if (flags and 0x13 == 18 && p2.skipping) {
                p2.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        201705268,
                        flags,
                        -1,
                        "com.quatador.mobile.client.android.abu.bus.settings.ComposableSingletons\$SettingsActivityKt.lambda-2.<anonymous> (SettingsActivity.kt:447)"
                    )
                }
                // Passes on only the bits under 0xe, which hold the p1 result set above.
                showSettingsWidgetCategory(p1, p2, flags and 0xe)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }

    private object WidgetBottomSheetComposable : Function3<ColumnScope, Composer, Int, Unit> {
        override operator fun invoke(
            p1: ColumnScope,
            p2: Composer,
            p3: Int
        ): Unit {
            // Skips only when p3 masked by 0x11 equals 16 and the composer is skipping. This body
            // never asks whether p1 changed.
            if (p3 and 0x11 == 16 && p2.skipping) {
                p2.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        291000982,
                        p3,
                        -1,
                        "com.quatador.mobile.client.android.abu.bus.settings.ComposableSingletons\$SettingsActivityKt.lambda-3.<anonymous> (SettingsActivity.kt:661)"
                    )
                }
                val context = p2.consume(LocalContext)
                val widgetManager = AppWidgetManager.getInstance(context)
                val enabled = isPinSupported(widgetManager)
                // The start and end calls bracket the cached-callback lookup in its own group and
                // must stay paired.
                p2.startReplaceableGroup(-25523557)
                // Uses `or`, not `||`, so both changed calls run on every pass and the composer
                // sees both inputs each time.
                val changed = p2.changed(widgetManager) or p2.changed(context)
                var remembered = p2.rememberedValue()
                // On first composition the slot holds Composer.Empty, so the lambda is created.
                // Later passes reuse it unless the manager or context changed, which gives
                // WidgetIntroductionScreen the same callback instance.
                if (changed || remembered == Composer.Empty) {
                    remembered = { refreshWidgets(widgetManager, context) }
                    p2.updateRememberedValue(remembered)
                }
                val onCreateWidget = remembered as () -> Unit
                p2.endReplaceableGroup()
                // The pin-support result becomes the first argument and the cached callback the
                // second.
                WidgetIntroductionScreen(enabled, onCreateWidget, p2, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * Forwards to requestPinFavoriteWidget with the same manager and context; this is the
         * callback the bottom sheet hands out.
         */
        private fun refreshWidgets(manager: AppWidgetManager,
            context: Context): Unit {
            requestPinFavoriteWidget(manager, context)
        }
    }
}
