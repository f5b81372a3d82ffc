/*
 * Feeds podcast cards to a RecyclerView through ListAdapter, whose differ compares each submitted
 * list with the current one and sends only the changed rows. Rows are built by
 * PodcastCardViewHolder.create with the shared click handler, and each is bound to the item at its
 * position.
 */
package app.discover

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.discover2.DiscoverPodcastUIModel
import discover.viewholder.PodcastCardViewHolder

class GridChannelListAdapter
    (
    private val eventHandler: PodcastCardViewHolder.PodcastCardClickHandler
): ListAdapter<DiscoverPodcastUIModel, PodcastCardViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Items match by id, so a podcast whose other fields change keeps its row and is rebound
         * in place. Content equality falls back to the model's equals.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<DiscoverPodcastUIModel> = object : DiffUtil.ItemCallback<DiscoverPodcastUIModel>() {
            override fun areContentsTheSame(oldItem: DiscoverPodcastUIModel, newItem: DiscoverPodcastUIModel): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(oldItem: DiscoverPodcastUIModel, newItem: DiscoverPodcastUIModel): Boolean {
                return oldItem.id == newItem.id
            }
        }
    }

    override fun onBindViewHolder(holder: PodcastCardViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastCardViewHolder {
        return PodcastCardViewHolder.create(parent, eventHandler)
    }


}
