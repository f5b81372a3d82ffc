/*
 * Builds the player screen's model from an episode by running the episode mapper, then
 * reformatting its duration and choosing a progress text; the second function forwards to the
 * first.
 */
package app.player.ui

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import app.episode.ui.create
import app.format.TimeFormatter
import app.podcast.Episode

fun Episode.create(
    context: Context,
    episodePlayedRecord: EpisodePlayedRecord = EpisodePlayedRecord.empty(),
    nowPlaying: MediaMetadataCompat,
    playbackState: PlaybackStateCompat,
    parentMediaId: String = "",
    parentPlayListSize: Int? = null,
    playListPosition: Int? = null,
    isShuffleStatus: Boolean = false,
    playSpeed: Float
): PlayerUIModel {
    val episodeUIModel = this.create(
        context, episodePlayedRecord, nowPlaying, playbackState, parentMediaId, parentPlayListSize, playListPosition, isShuffleStatus
    )

    // Integer division truncates to whole seconds, so 125900 ms becomes 125 s, and this overwrites
    // the duration text the episode mapper set.
    episodeUIModel.durationDisplayText = TimeFormatter.formatTimer(context, episodeUIModel.durationMillis / 1000)
    // Near the end of the episode the full duration is shown instead of the progress
    val playProgressDisplayText = if (episodeUIModel.durationMillis - episodeUIModel.playingProgressMillis < 1000L) {
        episodeUIModel.durationDisplayText
    } else {
        TimeFormatter.formatTimer(context, episodeUIModel.playingProgressMillis / 1000)
    }

    return PlayerUIModel(episodeUIModel, playProgressDisplayText, playSpeed)
}

/**
 * parentMediaId, parentPlayListSize and playListPosition keep their defaults here.
 */
fun Episode.createPlayerUIModel(
    context: Context,
    episodePlayedRecord: EpisodePlayedRecord,
    nowPlaying: MediaMetadataCompat,
    playbackState: PlaybackStateCompat,
    isFullDescription: Boolean,
    playbackSpeed: Float
): PlayerUIModel = create(
    context, episodePlayedRecord, nowPlaying, playbackState,
    isShuffleStatus = isFullDescription, playSpeed = playbackSpeed
)
