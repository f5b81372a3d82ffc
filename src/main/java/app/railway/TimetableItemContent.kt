/*
 * Draws one row of a lazy train timetable for a given index. The row is made of an optional "now"
 * marker, the timetable entry, a divider and, at one position, an embedded ad view followed by its
 * own divider. Past rows are those before result.nowPosition. The ad position comes from the
 * separate nowPosition constructor argument, so the marker and the ad can appear on different
 * rows. Recomposition is skipped when the index is unchanged and the composer is skipping.
 */
package app.railway

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.content.Context
import android.view.ViewGroup
import app.ads.AdSlot
import app.settings.SettingsHelper
import app.train.TrainTimetable
import app.train.TrainType
import bus.theme.BusTheme
import kotlinx.collections.immutable.ImmutableMap

class TimetableItemContent(
    private val result: HighSpeedRailViewModel.TimeTableResult,
    private val trainTypes: ImmutableMap<String, TrainType>,
    private val appLocale: SettingsHelper.AppLocale,
    private val onItemClick: (TrainTimetable) -> Unit,
    private val nowPosition: Int,
    private val adSlot: AdSlot?,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Record whether the index changed since the last composition
        if (changed and 0x30 == 0) {
            // Index changes are flagged with 32 and unchanged indices with 16. The skip check
            // below reads these flags.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if ((dirty and 0x91 != 144) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1699399836, dirty, -1, "com.quatador.mobile.client.android.abu.bus.railway.HighSpeedRailTimetable.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HighSpeedRailActivity.kt:639)")
            }
            // An index outside result.timeTable throws here.
            val item = result.timeTable[index]
            // Keying on the item ties the remembered state below to this timetable entry rather
            // than to its slot.
            key(item) {
                Column(modifier = Modifier.animateContentSize()) {
                    // For example, with nowPosition 5 the marker appears above row 5, rows 0 to 4
                    // are drawn as past, and row 5 onwards as current.
                    if (index == result.nowPosition) {
                        showNowMarker(composer = composer, i = 0)
                    }
                    showTimetableItemRow(
                        timeTable = item,
                        isPast = index < result.nowPosition,
                        trainTypes = trainTypes,
                        appLocale = appLocale,
                        onItemClick = onItemClick,
                        composer = composer,
                        i = 0,
                    )
                    // Every row ends with an inset divider, drawn in the theme's divider colour.
                    Divider(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        thickness = 1.dp,
                        color = composer.consume(BusTheme.getLocalColorScheme()).divider,
                    )
                    // This check uses the constructor's nowPosition and not result.nowPosition.
                    if (index == nowPosition) {
                        if (adSlot != null) {
                            // The same ad view object is reused whenever the row is composed
                            // again.
                            val adView = adSlot.ad
                            // Detach the ad view from a previous parent before it is shown again
                            val adLoader = remember(adView) {
                                { context: Context ->
                                    val parent = adView.parent
                                    // Android refuses to add a view that already has a parent.
                                    // Removing it from its old ViewGroup lets AndroidView attach
                                    // it again after the row is recreated.
                                    val parentView = if (parent is ViewGroup) parent else null
                                    if (parentView != null) {
                                        parentView.removeView(adView)
                                    }
                                    adView
                                }
                            }
                            // The factory runs when the AndroidView is first created, and it
                            // returns the detached ad view.
                            AndroidView(factory = adLoader, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                            // A second divider separates the ad from the next row. It appears only
                            // when an ad slot exists.
                            Divider(
                                modifier = Modifier.padding(horizontal = 8.dp),
                                thickness = 1.dp,
                                color = composer.consume(BusTheme.getLocalColorScheme()).divider,
                            )
                        }
                    }
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
