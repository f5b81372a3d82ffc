/*
 * Shows podcast search results in a RecyclerView as a mix of header rows and podcast rows.
 * submitList stores the new list and reports changes, as a plain insert the first time and through
 * a DiffUtil pass afterwards. getItemViewType and onCreateViewHolder share the numbers 0 for
 * headers and 1 for podcasts, and onBindViewHolder casts each item to the model its holder
 * expects. Podcast clicks look the item up again by its current position before calling the
 * callback.
 */
package app.podcast2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.episode.ui.ListItemModel
import errors.AppError
import listitems.CountViewHolder
import listitems.ItemViewHolder
import podcast.R.layout as LayoutIds

class PodcastSearchAdapter(
    private val onPodcastItemClicked: (SearchPodcastUIModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until the first submitList; getItemCount reports 0 until then.
     */
    private var items: List<ListItemModel>? = null

    override fun getItemViewType(position: Int): Int {
        // Any list item other than the two search models throws AppError, so submitted lists may
        // hold only those.
        return when (getItem(position)) {
            is SearchHeaderUIModel -> 0
            is SearchPodcastUIModel -> 1
            else -> throw AppError("adapter view type: not implement, pos $position")
        }
    }

    fun submitList(list: List<ListItemModel>) {
        val oldItems = items
        items = list
        // On the first list everything counts as inserted, e.g. 5 items gives positions 0 to 4
        // with no diff.
        if (oldItems == null) {
            notifyItemRangeInserted(0, list.size)
        } else {
            // The new list goes first to match the callback's constructor; the diff runs on the
            // calling thread.
            val diffCallback = SearchDiffCallback(list, oldItems)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            diffResult.dispatchUpdatesTo(this)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CountViewHolder -> {
                holder.bind(getItem(position) as SearchHeaderUIModel)
            }
            is ItemViewHolder -> {
                holder.bind(getItem(position) as SearchPodcastUIModel)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.search_result_header, parent, false)
                CountViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.search_result_podcast, parent, false)
                ItemViewHolder(view) {
                    // Position is read at click time, so the callback gets whatever item is now at
                    // that row; -1 means the holder has no bound position.
                    val pos = it.adapterPosition
                    if (pos != -1) {
                        val item = getItem(pos)
                        if (item is SearchPodcastUIModel) {
                            onPodcastItemClicked(item)
                        }
                    }
                }
            }
            else -> throw AppError("onCreateViewHolder: not implement, type $viewType")
        }
    }

    private fun getItem(i: Int): ListItemModel {
        // Throws if called before any list was submitted.
        return (requireNotNull(items))[i]
    }

    companion object

    private class SearchDiffCallback(
        private val newItems: List<ListItemModel>,
        private val oldItems: List<ListItemModel>
    ) : DiffUtil.Callback() {

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return when {
                oldItem is SearchPodcastUIModel && newItem is SearchPodcastUIModel -> {
                    oldItem == newItem
                }
                oldItem is SearchHeaderUIModel && newItem is SearchHeaderUIModel -> {
                    oldItem == newItem
                }
                else -> false
            }
        }

        /**
         * Counts as the same item only when it is the very same instance in both lists, so an
         * equal but newly built model is treated as removed and reinserted.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition] === newItems[newItemPosition]
        }

        override fun getNewListSize() = newItems.size

        override fun getOldListSize() = oldItems.size
    }
}
