/*
 * Lays followed items out as a horizontal carousel of sections, each holding up to two items and
 * inflated from the carousel section layout. Taps on an item or on the "more" entry are wrapped in
 * lambdas that forward to the CarouselEventHandler, passing an empty display name when it is null.
 */
package app.discover

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.common.getWindowWidth
import app.follow.FollowDbItem
import discover.viewholder.SectionViewHolder
import podcast.R.layout as LayoutIds

class MyFollowingCarouselAdapter constructor(
        context: Context,
        private val data: List<FollowDbItem>,
        val eventHandler: CarouselEventHandler,
) :
        RecyclerView.Adapter<SectionViewHolder>() {

    /**
     * Each section is the window width minus 60dp. For example, a 1080px window at 3x density
     * gives 1080 - 180 = 900px.
     */
    private val itemWidth = getWindowWidth(context) - DensityUtil.dpToPx(context, 60f)

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): SectionViewHolder {
        val v = LayoutInflater
                .from(parent.context)
                .inflate(LayoutIds.carouselSection, parent, false)

        val itemClick: (context: Context, item: FollowDbItem) -> Unit = { context: Context, item: FollowDbItem ->
            eventHandler.openItem(context, item.id, item.displayName ?: "")
        }
        val moreClick: (context: Context) -> Unit = { context: Context ->
            eventHandler.onMoreClicked(context)
        }
        return SectionViewHolder(v, itemClick, moreClick)
    }

    // Two followed items per row
    override fun getItemCount(): Int = (data.size / 2) + if (data.size % 2 != 0) 1 else 0

    override fun onBindViewHolder(
            holder: SectionViewHolder,
            position: Int
    ) {
        // Row n shows items 2n and 2n+1. With 5 items, getItemCount is 3 and row 2 holds only item
        // 4, so second is null.
        val i = position * 2
        val first = data[i]
        val second = data.getOrNull(i + 1)
        // On this row the second slot is replaced by the "more" entry
        val moreRowPosition = 4
        // The more entry appears only on row 4, and only when that row has a second item, which
        // needs at least 10 followed items. It then replaces item 9.
        val showMore = position == moreRowPosition && second != null
        // The last row gets -1 instead of the computed width, and the holder receives that value
        // as is.
        val carouselItemWidth = if (position == itemCount - 1) -1 else itemWidth
        holder.bind(first, if (showMore) null else second, showMore, carouselItemWidth)
    }

    interface CarouselEventHandler {
        fun openItem(context: Context, id: String, displayName: String)
        fun onMoreClicked(context: Context)
    }
}
