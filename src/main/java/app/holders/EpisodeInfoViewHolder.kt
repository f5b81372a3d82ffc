package app.holders

import app.episode.ui.EpisodeUIModel
import app.model.AudioTrack
import app.tracklist.TrackViewHolder

/**
 * The episode row of the audio page: its cover opens the podcast.
 */
object EpisodeInfoViewHolder {
    interface Listener : TrackViewHolder.OnTrackClickListener {
        fun onSaveClick(track: AudioTrack)
        fun onPodcastClick(track: AudioTrack)
        fun onShareClick(track: AudioTrack)

        override fun onTrackClick(track: EpisodeUIModel) = onPodcastClick(AudioTrack(track))
    }
}
