package ui.podcast.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.common.collections.CollectionUtils
import app.episode.ui2.EpisodeViewHolder
import app.episode.ui2.LinkFooterViewHolder
import app.podcast.list.ImageClickViewHolder
import app.podcast.list.PodcastViewHolder
import com.valsatec.android.podcast.follow.view.FollowButton
import podcast.R.layout as LayoutIds
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import ui.podcast.uimodel.PodcastSectionHeaderUIModel
import ui.podcast.uimodel.PodcastUIModel

class PodcastDetailAdapter(
    private val sortClickListener: ImageClickViewHolder.PodcastSelectListener,
    private val episodeClickListener: EpisodeViewHolder.EpisodeEventListener,
    private val onFollowButtonClickedListener: FollowButton.ClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: ArrayList<ListItemModel> = ArrayList()

    /**
     * Replaces the whole list and animates the change; a null list is treated as empty.
     */
    fun setItems(list: List<ListItemModel>?) {
        val diffCallback =
            PodcastDiffCallback(
                items, list ?: CollectionUtils.emptyList()
            )
        // The diff must be computed before items is cleared, because the callback reads items as
        // its old list; clearing first would diff against an empty list.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        items.clear()
        list?.let {
            if (it.isNotEmpty()) {
                items.addAll(it)
            }
        }
        // Notifies only after items holds the new list, so rebinds read the new data.
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Any item that is not a podcast, section header or episode is shown as the footer.
        return when (item) {
            is PodcastUIModel -> {
                TYPE_PODCAST
            }
            is PodcastSectionHeaderUIModel -> {
                TYPE_PODCAST_SECTION_HEADER
            }
            is EpisodeUIModel -> {
                TYPE_EPISODE
            }
            else -> {
                TYPE_EPISODES_FOOTER
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on getItemViewType having picked the holder from the same item's class; a
        // mismatch throws ClassCastException.
        when (holder) {
            is PodcastViewHolder -> holder.bind(items[position] as PodcastUIModel)
            is EpisodeViewHolder -> holder.bind(items[position] as EpisodeUIModel)
            is LinkFooterViewHolder -> holder.bind()
            is ImageClickViewHolder -> holder.bind(items[position] as PodcastSectionHeaderUIModel)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            TYPE_PODCAST -> {
                PodcastViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        LayoutIds.podcast,
                        parent, false
                    ), onFollowButtonClickedListener
                )
            }
            TYPE_PODCAST_SECTION_HEADER -> {
                ImageClickViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        LayoutIds.podcastSectionHeader,
                        parent, false
                    ), sortClickListener
                )
            }
            TYPE_EPISODE -> {
                EpisodeViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        LayoutIds.episode,
                        parent, false
                    ), episodeClickListener
                )
            }
            TYPE_EPISODES_FOOTER -> {
                LinkFooterViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        LayoutIds.linkFooter,
                        parent, false
                    )
                )
            }
            else -> {
                // An unknown view type falls back to the footer layout rather than failing.
                LinkFooterViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        LayoutIds.linkFooter,
                        parent, false
                    )
                )
            }
        }

        return holder
    }

    companion object {
        const val TYPE_PODCAST = 1
        const val TYPE_PODCAST_SECTION_HEADER = 2
        /**
         * Derived values give 1, 2, 3 and 4, so each type stays distinct.
         */
        const val TYPE_EPISODE = TYPE_PODCAST_SECTION_HEADER + 1
        const val TYPE_EPISODES_FOOTER = TYPE_EPISODE + 1
    }
}
