/*
 * Shows followed podcasts as a horizontal list in one discover row; the layout manager is set once
 * per holder, and each bind replaces the adapter.
 */
package discover.viewholder

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.discover.MyFollowingCarouselAdapter
import app.episode.ui.MyFollowingUIModel
import podcast.R.id as IdRes

/**
 * Holds the carousel of followed podcasts on the discover page.
 */
class MyFollowingViewHolder(
    itemView: View,
    private val eventHandler: MyFollowingCarouselAdapter.CarouselEventHandler
) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(IdRes.horizontalList)

    init {
        recyclerView.layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    fun bind(data: MyFollowingUIModel) {
        // A fresh adapter on each bind drops the previous row's items, and every adapter gets the
        // same event handler.
        recyclerView.adapter = MyFollowingCarouselAdapter(itemView.context, data.followings, eventHandler)
    }
}
