/*
 * Hosts a horizontally scrolling list of play records inside one row of an outer list. The layout
 * manager and spacing are set once in the constructor. Each bind swaps in a fresh
 * PlayRecordListAdapter over the bound records, passing clicks to the given handler.
 */
package discover.viewholder

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.discover.PlayRecordListAdapter
import app.discover2.DiscoverPlayRecordsUIModel
import podcast.R.id as IdRes

class HorizontalPodcastListViewHolder(
    itemView: View,
    private val clickHandler: PlayRecordViewHolder.PlayRecordClickHandler,
) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(IdRes.horizontalList)

    init {
        recyclerView.layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.addItemDecoration(HorizontalSpacingDecoration())
    }

    fun bind(data: DiscoverPlayRecordsUIModel) {
        recyclerView.adapter = PlayRecordListAdapter(data.discoverPlayRecords, clickHandler)
    }

    class HorizontalSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Wider margin before the first item and after the last one
            if (parent.getChildAdapterPosition(view) == 0) {
                // The first item gets 20dp before it and every later item 12dp, so adjacent items
                // sit 12dp apart. A one-item list gets 20dp on both sides.
                outRect.left += DensityUtil.dpToPx(view.context, 20f)
            } else {
                outRect.left += DensityUtil.dpToPx(view.context, 12f)
            }
            if (parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
                outRect.right += DensityUtil.dpToPx(view.context, 20f)
            }
        }
    }
}
