package app.media.id

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.podcast.Episode

/**
 * True only when the media ID equals the "ep_" ID built from this episode's podcastId and id.
 */
fun MediaMetadataCompat.isEpisode(episode: Episode): Boolean =
    getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ==
            MediaIds.createEpisodeId(episode.podcastId, episode.id)

fun MediaMetadataCompat.isEpisodeOf(podcastId: String, episodeId: String): Boolean =
    getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ==
            MediaIds.createEpisodeId(podcastId, episodeId)

/**
 * Sources are added in list order; an empty list gives an empty concatenation.
 */
fun List<MediaMetadataCompat>.toMediaSourceConcatenation(dataSourceFactory: DataSource.Factory): ConcatenatingMediaSource {
	return ConcatenatingMediaSource().apply {
		this@toMediaSourceConcatenation.forEach {
			addMediaSource(it.toMediaSource(dataSourceFactory))
		}
	}
}

fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory): ProgressiveMediaSource {
	val mediaSource =  ProgressiveMediaSource.Factory(dataSourceFactory)
		.createMediaSource(MediaItem.fromUri(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).parseUri()))
	return mediaSource
}



// Falls back to Uri.EMPTY when the string is null
fun String?.parseUri(): Uri = (this?.let { Uri.parse(it) } ?: Uri.EMPTY)
