package podcast.playback

import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.episode.ui.EmptyEpisodeUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.episode.ui.createUIModel
import app.podcast.Podcast
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import ui.podcast.uimodel.PodcastSectionHeaderUIModel
import ui.podcast.uimodel.PodcastUIModel
import ui.podcast.uimodel.createUIModel
import playback.MediaPlaybackController
import playback.PlaybackDefaults.defaultMetadata
import playback.PlaybackDefaults.defaultPlaybackState
import viewmodel.PlaybackViewModel

/**
 * ViewModel for podcast playback screens that include paged episodes.
 */
class PodcastPlaybackViewModel(
  app: Application,
  podcastServiceConnection: MediaPlaybackController,
  private val podcastId: String,
) : PlaybackViewModel(app, podcastServiceConnection) {

  private val podcastData = MutableLiveData<Podcast>()
  private val episodesData: LiveData<List<EpisodePlayedRecord>>
  var podcastPalette: PodcastUIModel? = null
    private set
  private var feedSubscriptionId: String? = null
  private var feedPageSubscriptionId: String? = null
  val errorData: MediatorLiveData<PodcastError>

  init {
    episodesData = podcastServiceConnection.episodes

    mutableEpisodes.addSource(podcastData) {
      onPlaybackReady()
    }
    mutableEpisodes.addSource(episodesData) {
      onPlaybackReady()
    }

    errorData = MediatorLiveData<PodcastError>().apply {
      addSource(podcastServiceConnection.dataErrors) {
        // Only errors for this model's own feed or page subscription are shown; errors from other
        // subscriptions are ignored.
        if (it.subscriptionId == feedSubscriptionId ||
          it.subscriptionId == feedPageSubscriptionId
        ) {
          value = when (it.type) {
            MediaPlaybackController.DataErrorType.NETWORK_NOT_AVAILABLE -> PodcastError(PodcastErrorCode.NO_INTERNET)
            MediaPlaybackController.DataErrorType.DATA_FETCH_FAIL -> PodcastError(PodcastErrorCode.NO_CONTENT)
          }
        }
      }
    }
  }

  private fun unsubscribe() {
    unsubscribeFeed()
    unsubscribePage()
  }

  private fun unsubscribePage() {
    feedPageSubscriptionId?.let {
      serviceConnection.unsubscribe(it, feedPageCallback)
      feedPageSubscriptionId = null
    }
  }

  private fun unsubscribeFeed() {
    feedSubscriptionId?.let {
      serviceConnection.unsubscribe(it, feedCallback)
      feedSubscriptionId = null
    }
  }

  private val feedPageCallback = object : MediaBrowserCompat.SubscriptionCallback() {
    override fun onChildrenLoaded(
      parentId: String,
      children: List<MediaItem>,
      extras: Bundle
    ) {
      val podcastMediaItem = children.firstOrNull()
      if (podcastMediaItem is Podcast) {
        val podcast = podcastData.value
        // Page results arriving before the first feed load has set podcastData are dropped.
        if (podcast != null) {
          val existingEpisodes = podcastMediaItem.episodesResult?.episodes
          if (!existingEpisodes.isNullOrEmpty()) {
            // A null current episode list counts as not containing the page, so the page is
            // merged. A page whose episodes are all present already is skipped, so the list is not
            // rebuilt.
            if (podcast.episodesResult?.episodes?.containsAll(existingEpisodes!!) != true) {
              podcast.mergeEpisodes(podcastMediaItem.episodesResult)
              // Setting the same instance again still notifies observers, which rebuilds the list
              // through the mutableEpisodes source.
              podcastData.value = podcast
            }
          }
        }
      }
    }
  }

  private val feedCallback = object : MediaBrowserCompat.SubscriptionCallback() {

    private fun processChildren(
      parentId: String,
      children: List<MediaItem>,
      options: Bundle?
    ) {
      val podcastMediaItem = children.firstOrNull()
      // An empty result leaves the state unchanged. A first item that is not a Podcast is reported
      // as NO_CONTENT.
      if (podcastMediaItem != null) {
        if (podcastMediaItem is Podcast) {
          podcastData.value = podcastMediaItem
        } else {
          errorData.value = PodcastError(PodcastErrorCode.NO_CONTENT)
        }
      }
    }

    override fun onChildrenLoaded(
      parentId: String,
      children: MutableList<MediaItem>
    ) {
      processChildren(parentId, children, null)
    }

    override fun onChildrenLoaded(
      parentId: String,
      children: MutableList<MediaItem>,
      extras: Bundle
    ) {
      processChildren(parentId, children, extras)
    }
  }

  override fun onPlaybackReady() {
    // Nothing is built until a podcast has loaded. Missing records, metadata or playback state
    // fall back to empty or default values.
    podcastData.value?.let { podcast ->
      val localEpisodes = episodesData.value ?: emptyList()
      val metadata = mediaMetadata.value ?: defaultMetadata
      val playbackState = playbackState.value ?: defaultPlaybackState
      mutableEpisodes.value = buildListItems(podcast, localEpisodes, metadata, playbackState)
    }
  }

  private fun buildListItems(
    podcast: Podcast,
    localEpisodes: List<EpisodePlayedRecord>,
    metadata: MediaMetadataCompat,
    playbackState: PlaybackStateCompat
  ): List<ListItemModel> {
    val models = mutableListOf<ListItemModel>()
    var nowPlaying = false

    // The list order is podcast header, section header, episodes, then a trailing empty item, so 3
    // episodes give 6 items.
    podcastPalette = podcast.createUIModel().also {
      models.add(it)
    }
    models.add(PodcastSectionHeaderUIModel(podcastId))

    podcast.episodesResult?.episodes?.forEachIndexed { index, episode ->
      val epr = localEpisodes.firstOrNull {
        it.podcastId == episode.podcastId && it.episodeId == episode.id
      } ?: EpisodePlayedRecord.empty()
      models.add(
        episode.createUIModel(
          app.applicationContext,
          epr,
          metadata,
          playbackState,
          position = index
        ).also { epm ->
          if (epm.isNowPlaying && epm.isPlaying) {
            nowPlaying = true
          }
        }
      )
    }

    models.add(EmptyEpisodeUIModel())
    // Position updates run only while one of the listed episodes is both the current one and
    // playing.
    if (nowPlaying) {
      startPositionUpdates()
    } else {
      stopPositionUpdates()
    }
    return models
  }

  override fun onServiceConnected(connection: MediaPlaybackController) {
    // Only the feed is subscribed here. Further pages are requested through subscribeToChildren.
    feedSubscriptionId = connection.subscribeToPodcast(podcastId, feedCallback)
  }

  fun playEpisode(episode: EpisodeUIModel) {
    // If episode is playing, then toggle the play state
    if (episode.isNowPlaying && episode.isPlaying) {
      serviceConnection.togglePlayPause()
    } else {
      serviceConnection.playEpisode(episode.podcastId, episode.id, episode.durationMillis)
    }
  }

  fun subscribeToChildren() {
    // Dropping the previous page first keeps at most one page subscription, so only its errors
    // pass the filter.
    unsubscribePage()
    podcastData.value?.episodesResult?.pagination?.nextOffset?.let {
      // A missing offset or the text "null" means there are no more pages.
      if (it != "null") {
        feedPageSubscriptionId = serviceConnection.subscribeToPodcastPage(
          podcastId, it, feedPageCallback
        )
      }
    }
  }

  fun releasePodcast() {
    // The feed subscription is kept, so feedCallback stays registered.
    unsubscribePage()
    serviceConnection.refreshPodcast(podcastId)
  }

  override fun onCleared() {
    super.onCleared()
    unsubscribe()
  }

  class ViewModelFactory(
    private val application: Application,
    private val connection: MediaPlaybackController,
    private val podcastId: String
  ) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return PodcastPlaybackViewModel(application, connection, podcastId) as T
    }
  }

  companion object
}
