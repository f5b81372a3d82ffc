/*
 * Extension functions that link MediaMetadataCompat items to episode IDs and ExoPlayer media
 * sources. The episode checks compare METADATA_KEY_MEDIA_ID with the ID built by
 * MediaIds.createEpisodeId. A metadata list becomes a ConcatenatingMediaSource of progressive
 * sources in list order, each one read from METADATA_KEY_MEDIA_URI.
 */
package app.media.id

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import app.podcast.Episode

fun MediaMetadataCompat.isEpisode(episode: Episode): Boolean =
    getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ==
            MediaIds.createEpisodeId(episode.podcastId, episode.id)

fun MediaMetadataCompat.isEpisodeOf(podcastId: String, episodeId: String): Boolean =
    getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ==
            MediaIds.createEpisodeId(podcastId, episodeId)

/**
 * Sources are added in list order, so playback order follows the list.
 */
fun List<MediaMetadataCompat>.toMediaSourceConcatenation(dataSourceFactory: DataSource.Factory): ConcatenatingMediaSource {
	return ConcatenatingMediaSource().apply {
		this@toMediaSourceConcatenation.forEach {
			addMediaSource(it.toMediaSource(dataSourceFactory))
		}
	}
}

fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory): ProgressiveMediaSource {
	// A missing media URI becomes Uri.EMPTY through parseUri, so no exception is thrown at this
	// point.
	val mediaSource =  ProgressiveMediaSource.Factory(dataSourceFactory)
		.createMediaSource(MediaItem.fromUri(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).parseUri()))
	return mediaSource
}



// Falls back to Uri.EMPTY when the string is null
fun String?.parseUri(): Uri = (this?.let { Uri.parse(it) } ?: Uri.EMPTY)

/**
 * Stops the player; with reset its playlist is cleared as well.
 */
fun Player.stop(reset: Boolean) {
    // stop() keeps the playlist, so clearMediaItems is needed to empty it.
    stop()
    if (reset) {
        clearMediaItems()
    }
}
