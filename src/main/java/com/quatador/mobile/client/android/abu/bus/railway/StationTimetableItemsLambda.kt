/*
 * Renders one row of a lazy train timetable list, followed by separators and an optional ad
 * banner. Each row's status is computed by getTrainStatus from its index, currentIndex, its
 * departure time and currentTimeMillis. The row whose status is SortOrder.Latest gets the ad after
 * it; when currentIndex is -1, the ad goes after the last row instead. Every row except the last
 * is followed by a plain divider. The ad view belongs to adHolder, so it is removed from any
 * previous parent before AndroidView adopts it.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableMap
import app.railway.result.SortOrder
import theme.localColorScheme
import app.train.TrainTimetable
import app.train.TrainType

/**
 * Implements Function4 so an instance can serve as lazy item content. p2 is the item index used to
 * read trains.
 */
@Suppress("MagicNumber")
internal class StationTimetableItemsLambda(
    private val currentIndex: Int,
    private val trains: ImmutableList<TrainTimetable>,
    private val currentTimeMillis: Long,
    private val trainTypes: ImmutableMap<String, TrainType>,
    private val isHighlighted: Boolean,
    private val padding: PaddingValues,
    private val onTrainClick: (TrainTimetable) -> Unit,
    private val adHolder: StationTimetableViewModel.TrainTimetableAd?
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        renderTimetableItem(p1, p2, p3, p4)
    }

    fun renderTimetableItem(
        itemsScope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int
    ) {
        // The index i must be within trains, because it is read again below for the row and for
        // the click handler.
        val trainStatus = getTrainStatus(
            i,
            currentIndex,
            trains[i].depTimeMillis,
            currentTimeMillis
        )
        // The click lambda is remembered with onTrainClick, trains and the index as keys, so it is
        // rebuilt only when one of them changes.
        StationTimetableItemRow(
            trainTimetable = trains[i],
            trainStatus = trainStatus,
            trainTypes = trainTypes,
            isHighlighted = isHighlighted,
            padding = padding,
            onClick = remember(
                onTrainClick,
                trains,
                i
            ) {
                { notifyItemClicked(onTrainClick, trains, i) }
            }
        )
        // Without adHolder, the Latest row gets neither the ad nor the extra divider above it.
        if (trainStatus == SortOrder.Latest && adHolder != null) {
            Divider(
                modifier = Modifier.padding(padding),
                thickness = 1.dp,
                color = localColorScheme.current.divider
            )
            AndroidView(
                factory = {
                    detachViewFromParent(adHolder, it)
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
        // Example with three trains and currentIndex -1: rows 0 and 1 end with a plain divider,
        // and row 2 ends with a divider plus the ad. When currentIndex is not -1, the last row
        // gets no trailing divider at all.
        if (i == trains.lastIndex) {
            if (currentIndex == -1 && adHolder != null) {
                Divider(
                    modifier = Modifier.padding(padding),
                    thickness = 1.dp,
                    color = localColorScheme.current.divider
                )
                AndroidView(
                    factory = {
                        detachAdViewFromParent(adHolder, it)
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        } else {
            Divider(
                modifier = Modifier.padding(padding),
                thickness = 1.dp,
                color = localColorScheme.current.divider
            )
        }
    }

    /**
     * Looks up the clicked train at click time from the captured list and index.
     */
    private fun notifyItemClicked(
        onClick: (TrainTimetable) -> Unit,
        trains: ImmutableList<TrainTimetable>,
        index: Int
    ) {
        onClick(trains[index])
    }

    // The shared ad view may still be attached elsewhere; detach it before handing it to AndroidView.
    private fun detachViewFromParent(adHolder: StationTimetableViewModel.TrainTimetableAd,
                                     it: Context
    ): AdBannerView {
        (adHolder.adView.parent as? ViewGroup)?.removeView(adHolder.adView)
        return adHolder.adView
    }

    /**
     * Does the same detach-then-return step as detachViewFromParent, and is used for the ad placed
     * at the end of the list.
     */
    private fun detachAdViewFromParent(adHolder: StationTimetableViewModel.TrainTimetableAd,
                                       it: Context
    ): AdBannerView {
        (adHolder.adView.parent as? ViewGroup)?.removeView(adHolder.adView)
        return adHolder.adView
    }
}
