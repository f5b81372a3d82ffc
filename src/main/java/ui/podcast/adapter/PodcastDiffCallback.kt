/*
 * Tells DiffUtil how two snapshots of list items relate, position by position. areItemsTheSame
 * decides whether two rows are the same entry: their classes must match, and episodes must also
 * share podcastId and id. areContentsTheSame is then asked whether that entry's data changed, and
 * it uses equality for podcast, header and episode rows.
 */
package ui.podcast.adapter

import androidx.recyclerview.widget.DiffUtil
import app.episode.ui.EmptyEpisodeUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import ui.podcast.uimodel.PodcastSectionHeaderUIModel
import ui.podcast.uimodel.PodcastUIModel

internal class PodcastDiffCallback(
    private val oldList: List<ListItemModel>,
    private val newList: List<ListItemModel>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldUiModel = oldList[oldItemPosition]
        val newUiModel = newList[newItemPosition]

        val isSame: Boolean = when {
            // An old empty-episode row always counts as unchanged, whatever the new item holds.
            oldUiModel is EmptyEpisodeUIModel -> true
            oldUiModel is PodcastUIModel || oldUiModel is PodcastSectionHeaderUIModel -> {
                oldUiModel == newUiModel
            }
            oldUiModel is EpisodeUIModel -> {
                oldUiModel == newUiModel
            }
            else -> false
        }

        return isSame
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldUiModel = oldList[oldItemPosition]
        val newUiModel = newList[newItemPosition]

        val isSame: Boolean = when {
            // The class check comes first, which also guarantees the EpisodeUIModel cast below
            // succeeds.
            oldUiModel.javaClass != newUiModel.javaClass -> false
            // Any two podcast rows, or any two header rows, count as the same entry, so
            // differences between them appear as content updates rather than moves.
            oldUiModel is PodcastUIModel || oldUiModel is PodcastSectionHeaderUIModel -> true
            oldUiModel is EmptyEpisodeUIModel -> true
            oldUiModel is EpisodeUIModel -> {
                (oldUiModel.podcastId == (newUiModel as EpisodeUIModel).podcastId)
                        && oldUiModel.id == newUiModel.id
            }
            else -> false
        }

        return isSame
    }
}
