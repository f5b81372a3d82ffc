/*
 * Builds an EpisodeUIModel from an Episode by combining it with the current media metadata,
 * playback state and the episode's played record. Live playback flags and progress are used only
 * when the now-playing metadata matches this episode. Otherwise progress falls back to the stored
 * record. createUIModel forwards to create, passing its position as contentPosition.
 */
package app.episode.ui

import android.content.Context
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.text.HtmlCompat
import app.format.TimeFormatter
import app.media.id.isEpisode
import app.podcast.Episode
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord

fun Episode.create(
    context: Context,
    episodePlayedRecord: EpisodePlayedRecord = EpisodePlayedRecord.empty(),
    nowPlaying: MediaMetadataCompat,
    playbackState: PlaybackStateCompat,
    parentMediaId: String = "",
    parentModuleOrder: Int? = null,
    contentPosition: Int? = null,
    skipDescription: Boolean = false
): EpisodeUIModel {
    val timeFormatter = TimeFormatter

    // The episode cover takes priority, and the podcast cover is used only when it is null.
    val coverUrl = cover ?: podcastCover
    val isNowPlaying = nowPlaying.isEpisode(this)
    // Buffering sets both isLoading and isPlaying, so a buffering episode reports true for both.
    val isLoading = nowPlaying.isEpisode(this) &&
            playbackState.state == PlaybackStateCompat.STATE_BUFFERING
    val isPlaying = nowPlaying.isEpisode(this) && (
            playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING
            )
    val playingProgressMillis = if (nowPlaying.isEpisode(this)) {
        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            // The reported position is only accurate at lastPositionUpdateTime, so it is
            // extrapolated by the elapsed time scaled by speed. For example, position 10000 with
            // 2000 ms elapsed at speed 1.5 gives 13000.
            val timeDiff = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
            val positionNow = playbackState.position + (timeDiff * playbackState.playbackSpeed)
            positionNow.toLong()
        } else {
            // Paused, buffering and every other non-playing state use the reported position
            // unchanged.
            playbackState.position
        }
    } else episodePlayedRecord.progressMillis

    // durationMillis multiplies duration by 1000, treating it as seconds, so 90 becomes 90000.
    val model = EpisodeUIModel(
        id = id,
        title = title,
        coverUrl = coverUrl,
        podcastId = podcastId,
        podcastTitle = podcastTitle,
        artist = artistName,
        desc = description,
        publishDate = timeFormatter.formatRelativeDate(context, publishDate),
        durationDisplayText = timeFormatter.formatDuration(context, duration),
        durationMillis = duration * 1000L,
        isNowPlaying = isNowPlaying,
        isLoading = isLoading,
        isPlaying = isPlaying,
        playingProgressMillis = playingProgressMillis,
        playRecordProgressDisplayText = timeFormatter.formatRecordTime(
            context,
            episodePlayedRecord,
            duration
        ),
        parentMediaId = parentMediaId,
        parentModuleOrder = parentModuleOrder,
        contentPosition = contentPosition
    )

    // Without skipDescription, desc becomes the HTML rendered to plain text with newlines
    // stripped, and a null or empty description becomes an empty string. With skipDescription, the
    // raw description is kept.
    if (!skipDescription) {
        model.desc = description?.takeIf({ it.isNotEmpty() })?.let {
            HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().replace("\n", "")
        } ?: ""
    }
    return model
}

/**
 * Leaves parentMediaId, parentModuleOrder and skipDescription at their defaults.
 */
fun Episode.createUIModel(
    context: Context,
    episodePlayedRecord: EpisodePlayedRecord,
    nowPlaying: MediaMetadataCompat,
    playbackState: PlaybackStateCompat,
    position: Int? = null
): EpisodeUIModel = create(context, episodePlayedRecord, nowPlaying, playbackState, contentPosition = position)
