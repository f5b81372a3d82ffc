/*
 * Wraps a MediaBrowserCompat connection to PodcastService and exposes playback state, metadata,
 * speed, errors and played-episode records as LiveData for the UI. Construction starts the
 * connection. Once ConnectionCallback.onConnected builds the MediaControllerCompat, its
 * ControllerCallback pushes session updates into the LiveData fields and replaces nulls with
 * PlaybackDefaults. Play, seek, speed and refresh requests go out through that controller's
 * transport controls or custom commands, while browse subscriptions and searches go through the
 * browser itself. Methods that compute positions read the latest playbackState and extrapolate the
 * elapsed time while playing.
 */
package playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valsatec.android.podcast.service.database.PodcastDatabase
import com.valsatec.android.podcast.service.media.server.PodcastService
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import app.media.id.MediaIds
import app.media.id.isEpisodeOf
import app.notification.PlaybackExtras as PlaybackPositionKey
import app.podcast.database.PodcastDatabaseProvider
import app.logging.AppLogger

/**
 * Each construction creates and connects its own MediaBrowserCompat, so one shared connection
 * exists only when callers go through getInstance.
 */
class MediaPlaybackController(context: Context) {

  companion object {
    @Volatile private var instance: MediaPlaybackController? = null
    private const val DEFAULT_REWIND_SECONDS = 15
    private const val DEFAULT_FAST_FORWARD_SECONDS = 15

    /**
     * Double-checked locking: the unsynchronized read skips the lock once an instance exists, and
     * the second check inside the lock stops two racing threads from each building one. Only the
     * application context is passed on, so the singleton never keeps a shorter-lived context
     * alive.
     */
    fun getInstance(context: Context): MediaPlaybackController {
      return instance ?: synchronized(this) {
        instance ?: MediaPlaybackController(context.applicationContext)
            .also { instance = it }
      }
    }
  }

  enum class PlayerErrorType { SOURCE, RENDER, UNEXPECTED, REMOTE }
  enum class DataErrorType { NETWORK_NOT_AVAILABLE, DATA_FETCH_FAIL }
  /**
   * error is private, so callers read only type and subscriptionId; subscriptionId holds the media
   * id the service sent with the failure event, or null if none came.
   */
  data class DataFetchError(
      val type: DataErrorType,
      private val error: Throwable? = null,
      val subscriptionId: String? = null)

  private val mediaBrowser: MediaBrowserCompat
  /**
   * Assigned only in onConnected, so transport controls, sendCommand-based methods and
   * setPlaySpeed need the browser to have connected first; the connected field reports when that
   * has happened.
   */
  private lateinit var mediaController: MediaControllerCompat
  /**
   * Declared before the init block so it is already built when passed to the MediaBrowserCompat
   * constructor; the MutableLiveData fields below are likewise set before any callback can touch them.
   */
  private val connectionCallback: ConnectionCallback = ConnectionCallback(context)

  private val database: PodcastDatabase

  /**
   * All these LiveData fields are written with setValue, which LiveData permits only on the main
   * thread.
   */
  val connected: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { setValue(false) }
  val playerErrors: MutableLiveData<PlayerErrorType> = MutableLiveData()
  val dataErrors: MutableLiveData<DataFetchError> = MutableLiveData()
  /**
   * Played-episode records from the database DAO; resolveResumePosition searches them for a saved
   * position when the requested episode is not the one loaded in the session.
   */
  val episodes: LiveData<List<EpisodePlayedRecord>>
  val playSpeed: MutableLiveData<Float> = MutableLiveData<Float>().apply { setValue(PlaybackDefaults.defaultSpeed) }
  val playbackState: MutableLiveData<PlaybackStateCompat> = MutableLiveData<PlaybackStateCompat>().apply { setValue(PlaybackDefaults.defaultPlaybackState) }
  val mediaMetadata: MutableLiveData<MediaMetadataCompat> = MutableLiveData<MediaMetadataCompat>().apply { setValue(PlaybackDefaults.defaultMetadata) }

  // Starts over when the saved position lies within the last second of the episode
  private fun resolveResumePosition(podcastId: String, episodeId: String, duration: Long): Long {
    val metadata = mediaMetadata.getValue() ?: PlaybackDefaults.defaultMetadata
    val state = playbackState.getValue() ?: PlaybackDefaults.defaultPlaybackState
    val record = episodes.getValue()?.firstOrNull { it.podcastId == podcastId && it.episodeId == episodeId }
        ?: EpisodePlayedRecord.empty()

    // When the session's metadata is this episode, the live state is used instead of the stored
    // record. While playing, the position is extrapolated from the last update: at 20000 ms,
    // updated 2000 ms ago at speed 1.5, it gives 23000 ms.
    var resumePosition = if (metadata.isEpisodeOf(podcastId, episodeId)) {
      if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
        val elapsedTime = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()
        (state.getPosition() + elapsedTime * state.getPlaybackSpeed()).toLong()
      } else {
        state.getPosition()
      }
    } else {
      record.position
    }

    // Example: with a duration of 60000 and a resume point of 59500, 59500 >= 59000, so playback
    // restarts at 0. A duration of 0 or less resets every non-negative position.
    if (resumePosition >= duration - 1000) {
      resumePosition = 0
    }
    return resumePosition
  }

  init {
    database = PodcastDatabaseProvider.getDatabase(context)
    episodes = database.podcastDao().getAll()
    mediaBrowser = MediaBrowserCompat(
        context,
        ComponentName(context, PodcastService::class.java),
        connectionCallback,
        null // optional Bundle
    )
    mediaBrowser.connect()
  }

  /**
   * The position argument is handed to resolveResumePosition as the duration bound, and the
   * resolved start point is what travels in the extras; key_ignore_now_play is forwarded to the
   * service unchanged.
   */
  fun playEpisode(podcastId: String, episodeId: String, position: Long, ignoreNowPlay: Boolean = false) {
    getTransportControls().playFromMediaId(
        MediaIds.createEpisodeId(podcastId, episodeId),
        bundleOf(
            PlaybackPositionKey.key() to resolveResumePosition(podcastId, episodeId, position),
            "key_ignore_now_play" to ignoreNowPlay)
    )
  }

  /**
   * Plays the parent media id and names the starting episode under key_media_id, with its resume
   * position resolved the same way as in playEpisode.
   */
  fun playEpisodeInContext(parentMediaId: String, startEpisodePodcastId: String, startEpisodeId: String, position: Long) {
    getTransportControls().playFromMediaId(
        parentMediaId, // parent
        Bundle().apply {
          putString("key_media_id", MediaIds.createEpisodeId(startEpisodePodcastId, startEpisodeId))
          putLong(
              PlaybackPositionKey.key(),
              resolveResumePosition(startEpisodePodcastId, startEpisodeId, position))
        }
    )
  }

  fun searchPodcasts(keyword: String, page: Int, callback: MediaBrowserCompat.SearchCallback) {
    // The page number travels under key_page_next_offset, the same key subscribeToPage uses.
    mediaBrowser.search(keyword, bundleOf("key_page_next_offset" to page), callback)
  }

  fun rewind(seconds: Int = DEFAULT_REWIND_SECONDS) {
    val state = playbackState.getValue()
    // Same extrapolation as in resolveResumePosition; with no state at all the current position
    // counts as 0.
    val currentPosition = if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
      val elapsedTime = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()
      (state.getPosition() + elapsedTime * state.getPlaybackSpeed()).toLong()
    } else {
      state?.getPosition() ?: 0
    }
    // Clamped at 0: at 10000 ms, a 15-second rewind targets -5000 and seeks to 0.
    val target = currentPosition - 1000L * seconds
    seekTo(if (target < 0) 0 else target)
  }

  fun fastForward(seconds: Int = DEFAULT_FAST_FORWARD_SECONDS) {
    val state = playbackState.getValue()
    val currentPosition = if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
      val elapsedTime = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()
      (state.getPosition() + elapsedTime * state.getPlaybackSpeed()).toLong()
    } else {
      state?.getPosition() ?: 0
    }
    val target = currentPosition + 1000L * seconds
    // A missing duration or a duration of 0 disables the upper clamp, so the target passes through
    // unchanged; at 50000 ms with a duration of 60000, +15 s targets 65000 and seeks to 60000.
    val duration = mediaMetadata.getValue()?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0
    seekTo(if (duration > 0 && target > duration) duration else target)
  }

  fun seekTo(position: Long) {
    getTransportControls().seekTo(position)
  }

  fun togglePlayPause() {
    val s = playbackState.getValue()
    // Returns unless the state is buffering, playing or paused, so a missing state or any other
    // state never toggles.
    if (s == null || s.getState() != PlaybackStateCompat.STATE_BUFFERING &&
        s.getState() != PlaybackStateCompat.STATE_PLAYING &&
        s.getState() != PlaybackStateCompat.STATE_PAUSED)
      return

    val state = playbackState.getValue()
    if (state != null) {
      // Playing or buffering pauses. Otherwise play is sent when ACTION_PLAY is advertised, or
      // when ACTION_PLAY_PAUSE is advertised and the state is paused; since && binds tighter than
      // ||, ACTION_PLAY alone is enough.
      if (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
          state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
        getTransportControls().pause()
      } else if (state.getActions() and PlaybackStateCompat.ACTION_PLAY != 0L
          || state.getActions() and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
          state.getState() == PlaybackStateCompat.STATE_PAUSED) {
        getTransportControls().play()
      }
    }
  }

  /**
   * Returns the generated media id so the caller can later pass it, with the same callback, to
   * unsubscribe; the other subscribe methods return theirs for the same use.
   */
  fun subscribeToPage(page: Int, pageSize: Int, callback: MediaBrowserCompat.SubscriptionCallback): String {
    val mediaId = MediaIds.createPlayRecordsId(page, pageSize)
    mediaBrowser.subscribe(
        mediaId,
        Bundle().apply {
          putInt("key_page_next_offset", page)
          putInt("key_page_size", pageSize)
        },
        callback)
    return mediaId
  }

  fun subscribeToRoot(callback: MediaBrowserCompat.SubscriptionCallback): String {
    val mediaId = MediaIds.createDiscoveryId(0)
    mediaBrowser.subscribe(mediaId, callback)
    return mediaId
  }

  fun subscribeToPodcast(podcastId: String, callback: MediaBrowserCompat.SubscriptionCallback): String {
    val mediaId = MediaIds.createPodcastId(podcastId)
    mediaBrowser.subscribe(mediaId, Bundle(), callback)
    return mediaId
  }

  fun subscribeToEpisode(podcastId: String, episodeId: String, callback: MediaBrowserCompat.SubscriptionCallback): String {
    val mediaId = MediaIds.createEpisodeId(podcastId, episodeId)
    mediaBrowser.subscribe(mediaId, callback)
    return mediaId
  }

  fun subscribeToPodcastPage(podcastId: String, nextOffset: String, callback: MediaBrowserCompat.SubscriptionCallback): String {
    val mediaId = MediaIds.createPodcastId(podcastId, nextOffset)
    mediaBrowser.subscribe(
        mediaId,
        Bundle().apply {
          putString("key_page_next_offset", nextOffset)
        },
        callback)
    return mediaId
  }

  fun unsubscribe(mediaId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
    mediaBrowser.unsubscribe(mediaId, callback)
  }

  fun setPlaySpeed(speed: Float) {
    // Zero and negative speeds are dropped before anything is sent. playSpeed is updated right
    // after sending, without waiting for a reply, as the result receiver is null.
    if (speed <= 0) return
    mediaController.sendCommand(
        "media.session.CHANGE_PLAY_SPEED",
        bundleOf("key_play_speed_rate" to speed),
        null)
    playSpeed.setValue(speed)
  }

  fun refreshData() {
    // Asks the service to reload the discovery root at index 0; refreshPodcast and refreshPage
    // send the same command with a different media id.
    mediaController.sendCommand(
        "media.session.DATA_REFRESH",
        Bundle().apply { putString("key_media_id", MediaIds.createDiscoveryId(0)) }, null)
  }

  fun refreshPodcast(podcastId: String) {
    mediaController.sendCommand(
        "media.session.DATA_REFRESH",
        Bundle().apply { putString("key_media_id", MediaIds.createPodcastId(podcastId)) }, null)
  }

  fun refreshPage(page: Int, pageSize: Int) {
    mediaController.sendCommand(
        "media.session.DATA_REFRESH",
        Bundle().apply {
          putString("key_media_id", MediaIds.createPlayRecordsId(page, pageSize))
          // The page goes both into the generated media id and into the bundle, matching what
          // subscribeToPage sends.
          putInt("key_page_next_offset", page)
          putInt("key_page_size", pageSize)
        }, null)
  }

  fun clearCache() {
    database.podcastDao().clear()
  }

  private fun getTransportControls() = mediaController.getTransportControls()

  private inner class ConnectionCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {
    override fun onConnected() {
      // The controller is built from the session token, registered for updates, then stored in
      // mediaController before connected turns true, so observers of connected find it set.
      MediaControllerCompat(context, mediaBrowser.getSessionToken()).let {
        it.registerCallback(ControllerCallback())
        mediaController = it
      }
      connected.setValue(true)
    }

    // Suspension and failure only set connected to false; mediaController keeps its last value.
    override fun onConnectionSuspended() {
      connected.setValue(false)
    }

    override fun onConnectionFailed() {
      connected.setValue(false)
    }
  }

  private inner class ControllerCallback : MediaControllerCompat.Callback() {
    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
      // Null metadata, or metadata without a media id, is replaced by the default metadata, so
      // observers never receive null.
      mediaMetadata.setValue(metadata?.let {
        if (it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
          metadata
        } else null
      } ?: PlaybackDefaults.defaultMetadata)
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
      playbackState.setValue(state ?: PlaybackDefaults.defaultPlaybackState)
    }

    override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {}

    override fun onSessionDestroyed() {
      // A destroyed session is reported the same way as a failed connection, which sets connected
      // to false.
      connectionCallback.onConnectionFailed()
    }

    override fun onSessionEvent(event: String?, extras: Bundle?) {
      super.onSessionEvent(event, extras)
      // Event names map to playerErrors or dataErrors; unrecognized names and a null event change
      // no LiveData.
      event?.let {
        when (it) {
          "media.session.PLAYER_ERROR_TYPE_SOURCE" -> playerErrors.setValue(PlayerErrorType.SOURCE)
          "media.session.PLAYER_ERROR_TYPE_RENDER" -> playerErrors.setValue(PlayerErrorType.RENDER)
          "media.session.PLAYER_ERROR_TYPE_UNEXPECTED" -> playerErrors.setValue(PlayerErrorType.UNEXPECTED)
          "media.session.PLAYER_ERROR_TYPE_REMOTE" -> playerErrors.setValue(PlayerErrorType.REMOTE)
          "media.session.DATA_NO_NETWORK" -> dataErrors.setValue(
              DataFetchError(
                  DataErrorType.NETWORK_NOT_AVAILABLE,
                  subscriptionId = extras?.getString("key_media_id")))
          "media.session.DATA_FAIL" -> dataErrors.setValue(
              DataFetchError(
                  DataErrorType.DATA_FETCH_FAIL,
                  error = extras?.getSerializable("key_media_error") as? Throwable,
                  subscriptionId = extras?.getString("key_media_id")))
          else -> {}
        }
      }
      // Runs for every event, matched or not, including null.
      AppLogger.debug("Podcast", "[client] play error: $event $extras")
    }
  }
}
