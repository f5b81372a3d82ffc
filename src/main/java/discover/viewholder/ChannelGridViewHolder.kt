package discover.viewholder

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.discover.GridChannelListAdapter
import app.discover2.DiscoverGridChannelsUIModel
import podcast.R.id as IdRes
import podcast.R.layout as LayoutIds

/**
 * Two-column grid of channels. The adapter is created once in init, and bind only swaps its data.
 */
class ChannelGridViewHolder(itemView: View,
                            private val eventHandler: PodcastCardViewHolder.PodcastCardClickHandler) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(IdRes.recyclerView)

    fun bind(data: DiscoverGridChannelsUIModel) {
        // The cast holds because init always installs a GridChannelListAdapter.
        val adapter = recyclerView.adapter as GridChannelListAdapter
        adapter.setChannels(data.channels)
    }

    init {
        recyclerView.apply {
            // GridSpacingDecoration assumes this column count of 2 and single-cell items.
            layoutManager = GridLayoutManager(context, 2)
            adapter = GridChannelListAdapter(eventHandler)
            addItemDecoration(GridSpacingDecoration())
        }
    }

    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect,
                                    view: View,
                                    parent: RecyclerView,
                                    state: RecyclerView.State) {
            // Left column gets the wide outer margin on the left, right column on the right
            if (parent.getChildAdapterPosition(view)%2 == 0) {
                // Outer edge 20dp, inner edge 6dp. Two neighbouring cells therefore leave a 12dp
                // gap between columns, matching the horizontal lists.
                outRect.left += DensityUtil.dpToPx(view.context, 20f)
                outRect.right += DensityUtil.dpToPx(view.context, 6f)
            } else {
                outRect.left += DensityUtil.dpToPx(view.context, 6f)
                outRect.right += DensityUtil.dpToPx(view.context, 20f)
            }
        }
    }

    companion object ChannelGridViewHolderFactory {
        fun create(parent: ViewGroup,
                   eventHandler: PodcastCardViewHolder.PodcastCardClickHandler): ChannelGridViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.channelGrid, parent, false)
            return ChannelGridViewHolder(view, eventHandler)
        }
    }
}
