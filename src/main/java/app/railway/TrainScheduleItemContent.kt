/*
 * Draws one entry of a lazy train schedule list. Each entry shows the schedule item, then a
 * divider. When the entry is at highlightIndex and an ad slot exists, it also shows a divider and
 * the embedded ad view before that closing divider. Recomposition is skipped when the index is
 * unchanged and the composer is skipping.
 */
package app.railway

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
import app.railway2.TrainInfoScreenData
import app.railway2.TrainScheduleItem
import bus.theme.BusTheme

class TrainScheduleItemContent(
    private val screenData: TrainInfoScreenData,
    private val highlightIndex: Int,
    private val adSlot: AdSlot?,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Record whether the index changed since the last composition
        if (changed and 0x30 == 0) {
            // Index changes are flagged with 32 and unchanged indices with 16. This is the same
            // scheme the timetable rows use.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if ((dirty and 0x91 != 144) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1202976384, dirty, -1, "com.quatador.mobile.client.android.abu.bus.railway.HighSpeedRailTrainInfoDialogContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HighSpeedRailActivity.kt:1107)")
            }
            // The list item at this index must be a TrainScheduleItem, or this cast throws. An
            // index outside listItems also throws.
            val item = screenData.listItems[index] as TrainScheduleItem
            val schedule = item.schedule
            // Keying on the schedule keeps the remembered ad factory tied to this schedule entry.
            key(schedule) {
                Column(modifier = Modifier) {
                    showTrainScheduleItem(schedule = schedule, composer = composer, i = 0)
                    if (index == highlightIndex) {
                        if (adSlot != null) {
                            val adView = adSlot.ad
                            // Here the divider comes before the ad, so the ad sits between two
                            // dividers.
                            Divider(color = composer.consume(BusTheme.getLocalColorScheme()).divider, thickness = 1.dp)
                            // Detach the ad view from a previous parent before it is shown again
                            val adLoader = remember(adView) { { context: Context -> run {
                                    val parent = adView.parent
                                    // The ad view may still belong to an earlier container, and
                                    // Android rejects a second parent, so it is detached first.
                                    val parentView = if (parent is ViewGroup) parent else null
                                    if (parentView != null) {
                                        parentView.removeView(adView)
                                    }
                                    adView
                                } } }
                            // AndroidView calls the factory once on creation, and the factory
                            // returns the reused ad view.
                            AndroidView(factory = adLoader, modifier = Modifier.padding(vertical = 8.dp))
                        }
                    }
                    // This closing divider is drawn after every entry, whether or not an ad was
                    // shown.
                    Divider(color = composer.consume(BusTheme.getLocalColorScheme()).divider, thickness = 1.dp)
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
