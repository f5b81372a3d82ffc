/*
 * Hosts a horizontally scrolling list of channels inside one row of an outer list. The constructor
 * fixes the layout manager, the edge spacing and a scroll listener once. Each bind replaces the
 * inner adapter with a new ChannelListAdapter built from the bound podcasts and the click handler.
 */
package discover.viewholder

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.discover.ChannelListAdapter
import app.discover2.DiscoverChannelsUIModel
import podcast.R.id as IdRes

class ChannelListViewHolder(
    itemView: View,
    private val clickHandler: PodcastViewHolder.PodcastClickHandler,
    val channelsEventHandler: ChannelsScrollListener
) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(IdRes.horizontalList)

    init {
        recyclerView.layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.addItemDecoration(HorizontalSpacingDecoration())
        // onScrolled also fires with zero deltas after a layout pass, and the check keeps those
        // from counting. onEndReached therefore runs on every real scroll step in either
        // direction.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dx != 0 || dy != 0) channelsEventHandler.onEndReached()
            }
        })
    }

    fun bind(data: DiscoverChannelsUIModel) {
        recyclerView.adapter = ChannelListAdapter(data.discoverPodcasts, clickHandler)
    }

    class HorizontalSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Wider margin before the first item and after the last one
            if (parent.getChildAdapterPosition(view) == 0) {
                // With three items, position 0 gets 20dp on the left and positions 1 and 2 get
                // 12dp. Position 2 also gets 20dp on the right.
                outRect.left += DensityUtil.dpToPx(view.context, 20f)
            } else {
                outRect.left += DensityUtil.dpToPx(view.context, 12f)
            }
            // The !! needs an adapter to be set, and bind is what installs it.
            if (parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
                outRect.right += DensityUtil.dpToPx(view.context, 20f)
            }
        }
    }

    interface ChannelsScrollListener {
        fun onEndReached()
    }
}
