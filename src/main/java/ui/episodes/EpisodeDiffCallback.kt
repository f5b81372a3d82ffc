/*
 * Compares two snapshots of episode screen rows for DiffUtil. Rows count as the same item when
 * their runtime classes match. Contents are then compared by row type: episode rows only on the
 * fields their position shows, player rows on playback state and speed, and empty placeholders
 * never report a change.
 */
package ui.episodes

import androidx.recyclerview.widget.DiffUtil
import app.episode.ui.EmptyEpisodeUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.player.ui.PlayerUIModel

internal class EpisodeDiffCallback(
    private val oldItems: List<ListItemModel>,
    private val newItems: List<ListItemModel>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.count()

    override fun getNewListSize() = newItems.count()

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]
        return when {
            // An empty placeholder reports unchanged whatever the new row holds.
            old is EmptyEpisodeUIModel -> true
            old is EpisodeUIModel -> {
                // DiffUtil calls this only after areItemsTheSame returned true, so the new row has
                // the same class and the cast holds.
                new as EpisodeUIModel
                // Each episode row only compares the fields it shows at its position
                when (oldItemPosition) {
                    // Position 0 is the cover row, so only title, cover and podcast title matter;
                    // positions other than 0 and 2 always report changed and are rebound.
                    0 -> {
                        old.title == new.title &&
                            old.coverUrl == new.coverUrl &&
                            old.podcastTitle == new.podcastTitle
                    }
                    // Position 2 is the description row.
                    2 -> {
                        old.desc == new.desc &&
                            old.publishDate == new.publishDate
                    }
                    else -> false
                }
            }
            old is PlayerUIModel -> {
                new as PlayerUIModel
                // Any change in playback state, progress, duration, loading or speed makes the
                // player row rebind.
                old.episodeUIModel.isNowPlaying == new.episodeUIModel.isNowPlaying &&
                    old.episodeUIModel.isPlaying == new.episodeUIModel.isPlaying &&
                    old.episodeUIModel.playingProgressMillis == new.episodeUIModel.playingProgressMillis &&
                    old.episodeUIModel.durationMillis == new.episodeUIModel.durationMillis &&
                    old.episodeUIModel.isLoading == new.episodeUIModel.isLoading &&
                    old.playSpeed == new.playSpeed
            }
            else -> false
        }
    }

    /**
     * Identity is the runtime class alone, so an EpisodeUIModel at position 0 matches one at
     * position 2.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldItems[oldItemPosition]::class == newItems[newItemPosition]::class
}
