package ui.audio.viewmodel

import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.episode.ui.EmptyEpisodeUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.episode.ui.create
import app.media.id.isEpisodeOf
import app.player.ui.createPlayerUIModel
import app.podcast.Episode
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import playback.MediaPlaybackController
import playback.MediaPlaybackController.DataErrorType
import playback.PlaybackDefaults
import viewmodel.PlaybackViewModel
import kotlinx.coroutines.Dispatchers

class AudioViewModel(
    app: Application,
    serviceConnection: MediaPlaybackController,
    private val podcastId: String,
    private val episodeId: String
) : PlaybackViewModel(app, serviceConnection) {
    var subscriptionId: String? = null
        private set
    private val selectedEpisode = MutableLiveData<Episode>()
    /**
     * Picks this episode's record from the service's list and falls back to an empty record when
     * none matches, so this lambda never yields null.
     */
    private val playRecord: LiveData<EpisodePlayedRecord?> =
        serviceConnection.episodes.map { episodes ->
            episodes.firstOrNull {
                it.podcastId == podcastId && it.episodeId == episodeId
            } ?: EpisodePlayedRecord.empty();
        }

    private val playbackSpeed: MutableLiveData<Float> = serviceConnection.playSpeed

    var audioItem: EpisodeUIModel? = null
        private set

    /**
     * Rebuilds the list only once an episode has loaded. Any other value not yet received is
     * replaced by its PlaybackDefaults fallback.
     */
    override fun onPlaybackReady() {
        val episode = selectedEpisode.value

        if (episode != null) {
            val playRecord = this.playRecord.value ?: EpisodePlayedRecord.empty();
            val mediaMetadata = this.mediaMetadata.value ?: PlaybackDefaults.defaultMetadata
            val playbackState = this.playbackState.value ?: PlaybackDefaults.defaultPlaybackState
            val playbackSpeed = this.playbackSpeed.value ?: PlaybackDefaults.defaultSpeed

            mutableEpisodes.value = createListItems(
                episode,
                playRecord,
                mediaMetadata,
                playbackState,
                playbackSpeed
            )
        }
    }

    val errorState = MediatorLiveData<PodcastError?>()

    init {
        // A change in any of these sources rebuilds the whole list.
        mutableEpisodes.addSource(selectedEpisode) { onPlaybackReady() }
        mutableEpisodes.addSource(playRecord) { onPlaybackReady() }
        mutableEpisodes.addSource(playbackSpeed) { onPlaybackReady() }

        // Only errors tagged with this view model's own subscription are shown, and position
        // updates stop before the error is published.
        errorState.addSource(serviceConnection.dataErrors) { dataError ->
            if (dataError.subscriptionId == subscriptionId) {
                stopPositionUpdates()
                // This `when` is used as a value, so it must cover every DataErrorType, and adding
                // a new type will not compile until it is mapped here.
                val e = when (dataError.type) {
                    DataErrorType.NETWORK_NOT_AVAILABLE -> PodcastError(PodcastErrorCode.NO_INTERNET)
                    DataErrorType.DATA_FETCH_FAIL -> PodcastError(PodcastErrorCode.NO_CONTENT)
                }
                errorState.value = e
            }
        }
    }

    override fun onServiceConnected(connection: MediaPlaybackController) {
        // Kept both to match incoming data errors and to unsubscribe in onCleared.
        this.subscriptionId =
            connection.subscribeToEpisode(podcastId, episodeId, browserCallback)
    }

    private val browserCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        private fun handleChildren(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>
        ) {
            // Only the first child is used. An empty list or a non-Episode item is reported as
            // NO_CONTENT.
            val item = children.firstOrNull()
            if (item is Episode) {
                selectedEpisode.value = item
            } else {
                errorState.value = PodcastError(PodcastErrorCode.NO_CONTENT)
            }
        }

        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>
        ) {
            return handleChildren(parentId, children)
        }

        // Both overloads go to the same handler, and extras are ignored.
        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>,
            extras: Bundle
        ) {
            this.handleChildren(parentId, children)
        }
    }

    private fun createListItems(
        episode: Episode,
        playRecord: EpisodePlayedRecord,
        mediaMetadata: MediaMetadataCompat,
        playbackState: PlaybackStateCompat,
        playbackSpeed: Float
    ): List<ListItemModel> {
        val list = mutableListOf<ListItemModel>()
        // audioItem is reassigned on every rebuild, so it always holds the model from the latest
        // inputs.
        audioItem = episode.create(
            app.applicationContext,
            playRecord,
            mediaMetadata,
            playbackState,
            skipDescription = true
        ).also {
            list.add(
                it
            )
        }

        list.add(
            episode.createPlayerUIModel(
                app.applicationContext,
                playRecord,
                mediaMetadata,
                playbackState,
                isFullDescription = true,
                playbackSpeed = playbackSpeed
            )
        )

        list.add(audioItem!!)
        list.add(EmptyEpisodeUIModel())

        // The position ticker runs only while this episode is the current media and is playing.
        if (audioItem!!.isNowPlaying && audioItem!!.isPlaying) {
            startPositionUpdates()
        } else {
            stopPositionUpdates()
        }
        return list
    }

    /**
     * With no metadata yet, the defaults are checked, and the service's controls act only when its
     * current media is this episode.
     */
    private fun isCurrentEpisode(): Boolean {
        val mediaMetadata = this.mediaMetadata.value ?: PlaybackDefaults.defaultMetadata
        return mediaMetadata.isEpisodeOf(podcastId, episodeId)
    }

    fun setPlaybackSpeed(speed: Float) {
        if (isCurrentEpisode()) {
            serviceConnection.setPlaySpeed(speed)
        }
    }

    fun play() {
        if (isCurrentEpisode()) {
            serviceConnection.fastForward()
        }
    }

    fun skipBackward() {
        val item = this.episodes.value?.get(0) as? EpisodeUIModel
        item?.let { item ->
            if (isCurrentEpisode()) {
                // Restart from the beginning when the episode has finished
                val shouldSeekToStart = !item.isPlaying && item.playingProgressMillis >= item.durationMillis - 1000;
                serviceConnection.togglePlayPause()
                // For example, with a 60000 ms duration, a paused position of 59000 ms or more
                // counts as finished.
                if (shouldSeekToStart) {
                    seekTo(0)
                }
            } else {
                serviceConnection.playEpisode(
                    item.podcastId,
                    episodeId,
                    item.durationMillis,
                    false
                )
            }
        }
    }

    fun pause() {
        if (isCurrentEpisode()) {
            serviceConnection.rewind()
        }
    }

    fun reload() {
        stopPositionUpdates()

    }

    fun seekTo(position: Long) {
        if (isCurrentEpisode()) {
            serviceConnection.seekTo(position)
            // Updates restart after a seek so the shown position follows the new one.
            startPositionUpdates()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Nothing is unsubscribed if the service never connected.
        subscriptionId?.let {
            serviceConnection.unsubscribe(it, browserCallback)
        }
    }

    fun deleteAllPlayRecords() {
        // Runs on the IO dispatcher, off the main thread, and is cancelled along with
        // viewModelScope.
        viewModelScope.launch(Dispatchers.IO) {
            serviceConnection.clearCache()
        }
    }

    class Factory(
        private val app: Application,
        private val serviceConnection: MediaPlaybackController,
        private val podcastId: String,
        private val episodeId: String
    ) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            return AudioViewModel(app, serviceConnection, podcastId, episodeId) as T
        }
    }
}
