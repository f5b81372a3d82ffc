package playback

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

object PlaybackDefaults {
  /**
   * Built once on first use; every getter returns the same shared instance, never a fresh copy.
   */
  val defaultSpeed: Float
    get() = DEFAULT_SPEED

  val defaultPlaybackState: PlaybackStateCompat
    get() = DEFAULT_PLAYBACK_STATE

  val defaultMetadata: MediaMetadataCompat
    get() = DEFAULT_METADATA

  private val DEFAULT_PLAYBACK_STATE = PlaybackStateCompat.d_2()
      .h(PlaybackStateCompat.STATE_NONE, 0, 0F)
      .b()
  private val DEFAULT_METADATA = MediaMetadataCompat.b_2()
      .e(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
      .c(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
      .a()

  private const val DEFAULT_SPEED = 1F
}
