/*
 * Adapts the track list's generic row callbacks to the audio page's player controls. Each
 * forwarding override wraps the EpisodeUIModel in a new AudioTrack and calls the matching player
 * method. Seek start, delete confirmation and delete are ignored, and ArtworkListener passes each
 * loaded bitmap on as artwork.
 */
package app.holders

import android.graphics.Bitmap
import app.episode.ui.EpisodeUIModel
import app.model.AudioTrack
import app.tracklist.TrackViewHolder
import app.tracklist.TrackViewHolder2

/**
 * The player row of the audio page and what its controls report.
 */
object PlayerViewHolder {

    interface Listener : TrackViewHolder2.ActionListener {
        fun onPlayPauseClick(track: AudioTrack)
        fun onSeek(track: AudioTrack, position: Long)
        fun onReplay(track: AudioTrack)
        fun onSkipBackClick()
        fun onSkipForwardClick(track: AudioTrack)
        fun onSpeedChange(track: AudioTrack, speed: Float)

        override fun onPlayPause(track: EpisodeUIModel) = onPlayPauseClick(AudioTrack(track))
        /**
         * Calls the AudioTrack overload of onSeek, which is picked by argument type, so this does
         * not recurse.
         */
        override fun onSeek(track: EpisodeUIModel, progress: Long) = onSeek(AudioTrack(track), progress)
        override fun onSpeedChanged(track: EpisodeUIModel, speed: Float) = onSpeedChange(AudioTrack(track), speed)
        override fun onSeekStart(track: EpisodeUIModel) {}
        override fun onConfirmDelete() {}
        override fun onDelete(track: EpisodeUIModel) {}
        /**
         * Download and share do nothing unless this same listener object also implements
         * EpisodeInfoViewHolder.Listener.
         */
        override fun onDownload(track: EpisodeUIModel) {
            (this as? EpisodeInfoViewHolder.Listener)?.onSaveClick(AudioTrack(track))
        }
        override fun onShare(track: EpisodeUIModel) {
            (this as? EpisodeInfoViewHolder.Listener)?.onShareClick(AudioTrack(track))
        }
    }

    interface ArtworkListener : TrackViewHolder.OnBitmapLoadListener {
        fun onArtworkLoaded(bitmap: Bitmap?)

        override fun onBitmapLoaded(bitmap: Bitmap) = onArtworkLoaded(bitmap)
    }
}
