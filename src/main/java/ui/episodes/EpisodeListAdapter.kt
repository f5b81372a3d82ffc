/*
 * Feeds a RecyclerView that shows one episode as a fixed sequence of rows: cover, player,
 * description, then a links footer. submitItems diffs the held list against the new one with
 * EpisodeDiffCallback, replaces the contents and dispatches the updates. View types come from the
 * position alone, and binding casts each row's model to the type its holder expects.
 */
package ui.episodes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.episode.ui2.LinkFooterViewHolder
import app.player.ui.PlayerUIModel
import app.tracklist.TrackDetailViewHolder
import app.tracklist.TrackViewHolder
import app.tracklist.TrackViewHolder2
import podcast.R.layout as LayoutIds

class EpisodeListAdapter(
    private val coverClickListener: TrackViewHolder.OnTrackClickListener,
    private val coverLoadListener: TrackViewHolder.OnBitmapLoadListener,
    private val playerActionListener: TrackViewHolder2.ActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter owns this list; only submitItems changes it.
     */
    private val items = ArrayList<ListItemModel>()

    fun submitItems(updatedItems: List<ListItemModel>?) {
        // The diff runs before items is cleared because the callback holds this same list and
        // would otherwise see it empty.
        val diff = DiffUtil.calculateDiff(
            EpisodeDiffCallback(
                items,
                updatedItems ?: emptyList()
            )
        )
        items.clear()
        // A null or empty argument leaves the list empty, and the diff treats it as an empty new
        // list.
        if (!updatedItems.isNullOrEmpty()) {
            items.addAll(updatedItems)
        }
        // Updates are dispatched only after the contents change, so rebinding reads the new rows.
        diff.dispatchUpdatesTo(this)
    }

    // Rows have a fixed order: cover, player, description, then the footer
    override fun getItemViewType(position: Int) = when (position) {
        0 -> VIEW_TYPE_COVER
        1 -> VIEW_TYPE_PLAYER
        2 -> VIEW_TYPE_TRACK_DESCRIPTION
        else -> VIEW_TYPE_LINKS
    }

    /**
     * Each view type inflates its own layout without attaching it to the parent, because
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_PLAYER -> {
                TrackViewHolder2(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.playerItem, parent, false),
                    playerActionListener
                )
            }
            VIEW_TYPE_COVER -> {
                TrackViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.coverItem, parent, false),
                    coverClickListener,
                    coverLoadListener
                )
            }
            VIEW_TYPE_TRACK_DESCRIPTION -> {
                TrackDetailViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.episodeDetailItem, parent, false)
                )
            }
            else -> {
                // The footer takes no listener and binds without a model.
                LinkFooterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.linksFooterItem, parent, false),
                )
            }
        }

    /**
     * The casts require the model at each position to match its holder, for example a
     * PlayerUIModel at position 1. A mismatch throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        return when (holder) {
            is TrackViewHolder -> holder.bindTrack(items[position] as EpisodeUIModel)
            is TrackDetailViewHolder -> holder.bindTrack(items[position] as EpisodeUIModel)
            is TrackViewHolder2 -> holder.bind(items[position] as PlayerUIModel)
            is LinkFooterViewHolder -> holder.bind()
            else -> {}
        }
    }

    override fun getItemCount() = items.count()

    companion object {
        // These values only tell view types apart within this adapter.
        private const val VIEW_TYPE_COVER = 1
        private const val VIEW_TYPE_PLAYER = 2
        private const val VIEW_TYPE_TRACK_DESCRIPTION = 3
        private const val VIEW_TYPE_LINKS = 4
    }
}
