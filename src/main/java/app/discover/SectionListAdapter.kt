/*
 * Drives a RecyclerView whose single list mixes section headers, horizontal and grid channel rows,
 * episodes, play records, the following carousel, browser links and empty placeholders.
 * getItemViewType maps each model class to a view type, onCreateViewHolder builds the matching
 * holder with its event handler, and onBindViewHolder casts the model back by holder class. New
 * data goes through submitItems, which diffs against the current rows with ItemDiffCallback before
 * replacing them. A model class added to one of these methods needs a matching branch in the
 * others.
 */
package app.discover

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.discover2.DiscoverChannelsUIModel
import app.discover2.DiscoverEmptyUIModel
import app.discover2.DiscoverGridChannelsUIModel
import app.discover2.DiscoverPlayRecordsUIModel
import app.discover2.DiscoverSectionHeaderUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.episode.ui.MyFollowingUIModel
import app.episode.ui2.EpisodeViewHolder
import discover.viewholder.BrowserLinkViewHolder
import discover.viewholder.ChannelGridViewHolder
import discover.viewholder.ChannelListViewHolder
import discover.viewholder.HorizontalPodcastListViewHolder
import discover.viewholder.MyFollowingViewHolder
import discover.viewholder.PlaceholderViewHolder
import discover.viewholder.PlayRecordViewHolder
import discover.viewholder.PodcastCardViewHolder
import discover.viewholder.PodcastViewHolder
import discover.viewholder.TextItemViewHolder
import podcast.R.layout as LayoutIds

class SectionListAdapter constructor(
        private val context: Context,
        private val sectionHeaderEventHandler: TextItemViewHolder.TextItemClickHandler,
        private val episodeViewHolderEventHandler: EpisodeViewHolder.EpisodeEventListener,
        private val channelEventHandler: PodcastViewHolder.PodcastClickHandler,
        private val gridChannelEventHandler: PodcastCardViewHolder.PodcastCardClickHandler,
        private val playRecordEventHandler: PlayRecordViewHolder.PlayRecordClickHandler,
        private val channelsEventHandler: ChannelListViewHolder.ChannelsScrollListener,
        private val myFollowingCarouselEventHandler: MyFollowingCarouselAdapter.CarouselEventHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * RecyclerView uses these ids to decide which recycled holders can serve a row, so each id
     * only has to be distinct from the others.
     */
    companion object {
        private const val ITEM_VIEW_TYPE_CONTENT = 1
        private const val ITEM_VIEW_TYPE_TEXT_HEADER = 2
        private const val ITEM_VIEW_TYPE_CHANNEL_LIST = 3
        private const val ITEM_VIEW_TYPE_EPISODE = 4
        private const val ITEM_VIEW_TYPE_PLAY_RECORD = 5
        private const val ITEM_VIEW_TYPE_FOLLOW = 6
        private const val ITEM_VIEW_TYPE_GRID_CHANNEL_LIST = 7
        private const val ITEM_VIEW_TYPE_EMPTY = 8
    }

    /**
     * Holds the rows currently shown. submitItems replaces its contents in place rather than
     * swapping in a new list.
     */
    val items = ArrayList<ListItemModel>()

    override fun getItemCount(): Int = items.size

    fun submitItems(items: List<ListItemModel>?) {
        // The diff must be computed before items is cleared, because the callback holds this same
        // list as its old side. A null argument is diffed as an empty list, which removes every
        // row.
        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(this.items, items ?: emptyList()))
        this.items.clear()
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items)
        }
        // Dispatching after the list already holds the new contents means any rebinds triggered by
        // the notify calls read the new items.
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast relies on getItemViewType having mapped the model to this holder's type.
        // Holders with no branch here, such as PlaceholderViewHolder, are left unbound.
        when (holder) {
            is TextItemViewHolder -> holder.bind(items[position] as DiscoverSectionHeaderUIModel)
            is ChannelListViewHolder -> holder.bind(items[position] as DiscoverChannelsUIModel)
            is ChannelGridViewHolder -> holder.bind(items[position] as DiscoverGridChannelsUIModel)
            is EpisodeViewHolder -> holder.bind(items[position] as EpisodeUIModel)
            is BrowserLinkViewHolder -> holder.bind(items[position] as BrowserLinkViewHolder.BrowserLinkItem)
            is HorizontalPodcastListViewHolder -> holder.bind(items[position] as DiscoverPlayRecordsUIModel)
            is MyFollowingViewHolder -> holder.bind(items[position] as MyFollowingUIModel)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Browser link items and any unrecognized model share ITEM_VIEW_TYPE_CONTENT, so both get
        // a BrowserLinkViewHolder.
        return when (items[position]) {
            is DiscoverSectionHeaderUIModel -> ITEM_VIEW_TYPE_TEXT_HEADER
            is DiscoverChannelsUIModel -> ITEM_VIEW_TYPE_CHANNEL_LIST
            is DiscoverGridChannelsUIModel -> ITEM_VIEW_TYPE_GRID_CHANNEL_LIST
            is EpisodeUIModel -> ITEM_VIEW_TYPE_EPISODE
            is BrowserLinkViewHolder.BrowserLinkItem -> ITEM_VIEW_TYPE_CONTENT
            is DiscoverPlayRecordsUIModel -> ITEM_VIEW_TYPE_PLAY_RECORD
            is MyFollowingUIModel -> ITEM_VIEW_TYPE_FOLLOW
            is DiscoverEmptyUIModel -> ITEM_VIEW_TYPE_EMPTY
            else -> ITEM_VIEW_TYPE_CONTENT
        }
    }

    /**
     * Channel lists and play records inflate the same horizontal list layout but get different
     * holders and handlers, so their view types must stay separate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            ITEM_VIEW_TYPE_CONTENT -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.browserLink, parent, false)
                viewHolder = BrowserLinkViewHolder(view)
            }
            ITEM_VIEW_TYPE_TEXT_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.textItem, parent, false)
                viewHolder = TextItemViewHolder(view, sectionHeaderEventHandler)
            }
            ITEM_VIEW_TYPE_CHANNEL_LIST -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.horizontalList, parent, false)
                viewHolder = ChannelListViewHolder(view, channelEventHandler, channelsEventHandler)
            }
            ITEM_VIEW_TYPE_EPISODE -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.episodeItem, parent, false)
                viewHolder = EpisodeViewHolder(view, episodeViewHolderEventHandler)
            }
            ITEM_VIEW_TYPE_PLAY_RECORD -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.horizontalList, parent, false)
                viewHolder = HorizontalPodcastListViewHolder(view, playRecordEventHandler)
            }
            ITEM_VIEW_TYPE_FOLLOW -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.myFollowing, parent, false)
                viewHolder = MyFollowingViewHolder(view, myFollowingCarouselEventHandler)
            }
            // The grid holder inflates its own view through its factory, unlike the other
            // branches.
            ITEM_VIEW_TYPE_GRID_CHANNEL_LIST -> viewHolder = ChannelGridViewHolder.create(parent, gridChannelEventHandler)
            // Empty models get a placeholder view, and onBindViewHolder binds nothing to it.
            ITEM_VIEW_TYPE_EMPTY -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.placeholder, parent, false)
                viewHolder = PlaceholderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutIds.browserLink, parent, false)
                viewHolder = BrowserLinkViewHolder(view)
            }
        }
        return viewHolder
    }
}
