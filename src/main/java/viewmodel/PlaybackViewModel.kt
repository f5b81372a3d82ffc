package viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.episode.ui.ListItemModel
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import playback.MediaPlaybackController
import playback.PlaybackDefaults
import podcast.R.string as Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class responsible for monitoring changes in [playbackState]
 * and [episodes] to provide updated [ListItemModel] to the view
 * showing the user a list of episodes.
 */

abstract class PlaybackViewModel(app : Application, protected val serviceConnection : MediaPlaybackController)
    : AndroidViewModel(app) {
    val app: Application = app

    /**
     * Sources added to this mediator deliver only while episodes has an active observer, so
     * onPlaybackReady is driven by them only then.
     */
    protected val mutableEpisodes : MediatorLiveData<List<ListItemModel>> = MediatorLiveData()
    val episodes: LiveData<List<ListItemModel>> = mutableEpisodes

    protected abstract fun onPlaybackReady()
    protected abstract fun onServiceConnected(serviceConnection: MediaPlaybackController)

    // metadata for the currently playing media item.
    protected val mediaMetadata = serviceConnection.mediaMetadata

    // expose playback state so subclasses can react to changes.
    protected val playbackState = serviceConnection.playbackState

    // store the current playback state to be used by position updates.
    private var currentPlaybackState: PlaybackStateCompat = PlaybackDefaults.defaultPlaybackState

    /**
     * An observer of the playback state so we can get up to date playback states
     * that contain the appropriate playback speed.
     */
    private val playbackStateObserver = Observer<PlaybackStateCompat> { state ->
        currentPlaybackState = state
    }

    // what is the current progress in the currently playing episode.
    private val playbackPosition = MutableLiveData<Long>().apply { value = 0L }

    // should the playback position keep polling.
    // currently a 1 second interval.
    private var isPolling = true

    // handler that posts updates to playback position.
    private val handler = Handler(Looper.getMainLooper())

    // A LiveData that keeps track of the service connection and if it is connected.
    private val serviceConnectionState = serviceConnection.connected

    // Notifies subclasses once the service connection is established, then stops observing.
    private val connectedObserver = object : Observer<Boolean> {
        override fun onChanged(value : Boolean) {
            if (value) {
                // Removed before notifying, so onServiceConnected runs at most once through this
                // observer.
                serviceConnectionState.removeObserver(this)
                onServiceConnected(serviceConnection)
            }
        }
    }


    init {
        // Metadata without a media id or with a zero duration does not call onPlaybackReady.
        mutableEpisodes.addSource(mediaMetadata) { metadata ->
            if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null
                && metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L) {
                onPlaybackReady()
            }
        }

        mutableEpisodes.addSource(playbackState) { _ ->
            onPlaybackReady()
        }

        mutableEpisodes.addSource(playbackPosition) { _ ->
            onPlaybackReady()
        }

        viewModelScope.launch(Dispatchers.Main) {

            // Either branch leads to a single onServiceConnected call.
            if (serviceConnectionState.value == true) {
                onServiceConnected(serviceConnection)
            } else {
                serviceConnectionState.observeForever(connectedObserver)
            }

            startPositionUpdates()
            // Registered forever, so it must be removed in onCleared. Until the first state
            // arrives, positions come from the default state.
            serviceConnection.playbackState.observeForever(playbackStateObserver)
        }
    }

    private fun schedulePositionUpdate() = handler.postDelayed(
        {
            updatePosition()
        }, 1000)

    private fun updatePosition() {

        // While playing, position is extrapolated from the last report. For example, 10000 ms
        // reported 2000 ms ago at speed 1.5 gives 10000 + 2000 * 1.5 = 13000 ms.
        val newPosition = if (currentPlaybackState.state == PlaybackStateCompat.STATE_PLAYING) {
            val timeDiff = SystemClock.elapsedRealtime() - currentPlaybackState.lastPositionUpdateTime
            (currentPlaybackState.position + timeDiff * currentPlaybackState.playbackSpeed).toLong()
        } else {
            currentPlaybackState.position
        }

        // no change to position don't bother dispatching an update.
        if (playbackPosition.value != newPosition) {
            playbackPosition.value = newPosition
        }

        // Checked after each update, so clearing isPolling ends the one-second loop.
        if (isPolling) {
            schedulePositionUpdate()
        }
    }

    protected fun startPositionUpdates() {
        isPolling = true;
        schedulePositionUpdate()
    }

    protected fun stopPositionUpdates() {
        isPolling = false
        // Passing null removes every pending callback on this handler, so no queued update runs
        // after stopping.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCleared() {
        super.onCleared()
        serviceConnection.playbackState.removeObserver(playbackStateObserver)
        stopPositionUpdates()
        serviceConnectionState.removeObserver(connectedObserver)
    }

    /**
     * Every player error maps to the same generic message. The emitted value itself is not used.
     */
    val playerError =
            serviceConnection.playerErrors.map {
                PodcastError(PodcastErrorCode.PLAYER_ERROR, app.resources.getString(Strings.playerError))
            }


}
