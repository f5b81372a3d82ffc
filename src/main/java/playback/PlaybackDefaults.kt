/*
 * Supplies shared fallback speed, playback state and metadata for the controller's LiveData; each
 * getter and emptyMetadata return the same prebuilt instances, not new ones.
 */
package playback

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

object PlaybackDefaults {
  val defaultSpeed: Float
    get() = DEFAULT_SPEED

  val defaultPlaybackState: PlaybackStateCompat
    get() = DEFAULT_PLAYBACK_STATE

  val defaultMetadata: MediaMetadataCompat
    get() = DEFAULT_METADATA

  fun emptyMetadata(): MediaMetadataCompat = DEFAULT_METADATA

  /**
   * STATE_NONE at position 0 with speed 0.
   */
  private val DEFAULT_PLAYBACK_STATE = PlaybackStateCompat.Builder()
      .setState(PlaybackStateCompat.STATE_NONE, 0, 0F)
      .build()
  private val DEFAULT_METADATA = MediaMetadataCompat.Builder()
      .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
      .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
      .build()

  private const val DEFAULT_SPEED = 1F
}
