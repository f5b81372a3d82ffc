/*
 * Supplies the content of a screen scaffold as a composable function object that receives the
 * inner padding. It lays out a BusBannerColumn that is padded by that padding and given default ad
 * options. The real body, RailScreenBody, is built from the railway, location, selection, locale,
 * refresh, date-time, station and text-size state held here. The body recomposes only when the
 * padding changes or when the composer cannot skip.
 */
package app.railway

import android.location.Location
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import ads.AdConfig as BannerAdOptions
import app.settings.SettingsHelper
import app.ui2.BusBannerColumn
import app.train.TrainStation
import kotlinx.collections.immutable.ImmutableList

class RailScreenContent(
    private val railwayState: State<Result<RailwayData>>,
    private val locationProvider: () -> Location?,
    private val regionIndex: State<Int>,
    private val stationIndex: State<Int>,
    private val appLocaleState: State<SettingsHelper.AppLocale>,
    private val onRefresh: () -> Unit,
    private val dateTimeState: MutableState<DateTimeString>,
    private val stationState: MutableState<TrainStation>,
    private val textSizeState: MutableState<TextSizeSetting>,
) : (PaddingValues, Composer, Int) -> Unit {
    override fun invoke(innerPadding: PaddingValues, composer: Composer, changed: Int) {
        var dirty = changed
        // Record whether the padding changed since the last composition
        if (changed and 6 == 0) {
            // A 4 marks the padding as changed and a 2 marks it as unchanged. This lets the skip
            // test below tell the two cases apart.
            dirty = dirty or (if (composer.changed(innerPadding)) 4 else 2)
        }
        // The body runs unless the padding is known to be unchanged and the composer allows
        // skipping.
        if ((dirty and 0x13 != 18) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-72692630, dirty, -1, "com.quatador.mobile.client.android.abu.bus.railway.HighSpeedRailScreen.<anonymous>.<anonymous> (HighSpeedRailActivity.kt:264)")
            }
            BusBannerColumn(
                modifier = Modifier.padding(innerPadding),
                adOptions = BannerAdOptions(),
                reverseLayout = false,
                verticalArrangement = null,
                content = composableLambda(composer = composer, key = 162741047, tracked = true, block =
                    RailScreenBody(
                        railwayState,
                        locationProvider,
                        regionIndex,
                        stationIndex,
                        appLocaleState,
                        onRefresh,
                        dateTimeState,
                        stationState,
                        textSizeState,
                    )
                ),
                composer = composer,
                i = 0x6000,
                i2 = 12,
            )
            // Tracing is checked again here so that the end event is only emitted when a start
            // event could have been.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the output of the previous composition for this whole group.
            composer.skipToGroupEnd()
        }
    }
}
