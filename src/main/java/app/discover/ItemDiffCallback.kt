/*
 * Tells DiffUtil how two snapshots of the mixed discover list relate, so
 * SectionListAdapter.submitItems can turn a new list into insert, remove, move and change events.
 * areItemsTheSame decides whether two positions hold the same logical row. areContentsTheSame is
 * then asked for matched pairs and decides whether the row needs rebinding.
 */
package app.discover

import androidx.recyclerview.widget.DiffUtil
import app.discover2.DiscoverChannelsUIModel
import app.discover2.DiscoverGridChannelsUIModel
import app.discover2.DiscoverPlayRecordsUIModel
import app.discover2.DiscoverSectionHeaderUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.episode.ui.MyFollowingUIModel
import discover.viewholder.BrowserLinkViewHolder

internal class ItemDiffCallback constructor(
        private val oldList: List<ListItemModel>,
        private val newList: List<ListItemModel>
) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val o = oldList[oldItemPosition]
        val n = newList[newItemPosition]
        // Browser link items always count as unchanged, so they are never rebound. The listed
        // model types compare with equals, and any other type always counts as changed.
        return if (o is BrowserLinkViewHolder.BrowserLinkItem) {
            true
        } else if (o is DiscoverSectionHeaderUIModel
                || o is DiscoverChannelsUIModel
                || o is DiscoverGridChannelsUIModel
                || o is EpisodeUIModel
                || o is DiscoverPlayRecordsUIModel
                || o is MyFollowingUIModel) {
            o == n
        } else {
            false
        }
    }

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val o = oldList[oldItemPosition]
        val n = newList[newItemPosition]
        // Rows of different classes never match, which also keeps the casts below from failing.
        if (o.javaClass != n.javaClass) {
            return false
        }
        return if (o is BrowserLinkViewHolder.BrowserLinkItem
                || o is DiscoverSectionHeaderUIModel
                || o is DiscoverPlayRecordsUIModel) {
            true
        } else if (o is DiscoverChannelsUIModel) {
            o.id == (n as DiscoverChannelsUIModel).id
        } else if (o is DiscoverGridChannelsUIModel) {
            // zip stops at the shorter list, so two grids match when their common prefix has the
            // same ids. For example, old [a, b] and new [a, b, c] count as the same item.
            o.channels.zip((n as? DiscoverGridChannelsUIModel)?.channels ?: return false).all { it.first.id == it.second.id }
        } else if (o is EpisodeUIModel) {
            o.podcastId == (n as EpisodeUIModel).podcastId && o.id == n.id
        } else if (o is MyFollowingUIModel) {
            o.followings == (n as MyFollowingUIModel).followings
        } else false
    }

}
