/*
 * Builds the Discover page list by merging editorial modules from the media browser root, the
 * first page of episodes, play records from the playback controller and followed podcasts into one
 * list of ListItemModel. All four sources feed mutableEpisodes, and any change to one of them
 * reruns onPlaybackReady, which reads the latest value of every source and rebuilds the whole list
 * through buildItems. onServiceConnected subscribes both browser callbacks and stores their ids.
 * Data errors for those ids become uiState errors, and onCleared uses the same ids to unsubscribe.
 * Empty placeholder rows are shown at start, and again on reload while nothing is loaded.
 */
package app.discover3

import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.discover2.DiscoverChannelsUIModel
import app.discover2.DiscoverEmptyUIModel
import app.discover2.DiscoverPlayRecordsUIModel
import app.discover2.DiscoverPodcastRowUIModel
import app.discover2.DiscoverSectionHeaderUIModel
import app.discover2.toDiscoverPodcastUIModel
import app.discover2.toPlayRecordUIModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.FollowingUIModel
import app.episode.ui.ListItemModel
import app.episode.ui.create
import app.follow.FollowDbItem
import app.follow.repository.FollowRepository
import app.following.FollowableType
import app.media.id.MediaIds
import app.pageconfig.DiscoverPageConfig
import app.pageconfig.PctSdk
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import app.podcast.DiscoveryModule
import app.podcast.Episode
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import discover.viewholder.BrowserLinkViewHolder
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import playback.MediaPlaybackController
import playback.MediaPlaybackController.DataErrorType
import playback.PlaybackDefaults
import podcast.R.string as Strings
import viewmodel.PlaybackViewModel

class DiscoverPageFragmentViewModel(
    app: Application,
    podcastServiceConnection: MediaPlaybackController
) : PlaybackViewModel(app, podcastServiceConnection) {

    /**
     * Set only when the root subscription returns at least one DiscoveryModule, so an empty reload
     * keeps the previous modules.
     */
    private val channelsLiveData = MutableLiveData<List<DiscoveryModule>>()
    /**
     * Its value is passed to buildItems as the EpisodePlayedRecord list used to find play progress
     * for playlist episodes.
     */
    private val subscriptionsLiveData = podcastServiceConnection.episodes
    private val episodesLiveData = MutableLiveData<List<Episode>>()
    private val episodeList = mutableListOf<Episode>()
    /**
     * Holds up to 10 followed podcasts; while its value is null or empty, buildItems adds no
     * Following section.
     */
    private val suggestionsLiveData = FollowRepository.getFollowItems(10, FollowableType.PODCAST)

    /**
     * Receives NO_CONTENT when the root has no modules, and mapped data errors for this view
     * model's two subscriptions.
     */
    val uiState = MediatorLiveData<PodcastError>()

    private var job: Job? = null
    /**
     * Null until onServiceConnected runs; it is used to filter data errors and to unsubscribe in
     * onCleared.
     */
    var podcastsId: String? = null
        private set
    var followingId: String? = null
        private set

    /**
     * Handles children of the root subscription, with or without extras, in the same way.
     */
    private val channelsCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) =
            handleChildren(parentId, children)

        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>,
            extras: Bundle
        ) = handleChildren(parentId, children)

        // Non-module children are dropped. A null list is ignored. A list with no modules reports
        // NO_CONTENT and leaves channelsLiveData unchanged.
        private fun handleChildren(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>?) {
            if (children != null) {
                val modules = children.mapNotNull { it as? DiscoveryModule }

                if (modules.isNotEmpty()) {
                    channelsLiveData.setValue(modules)
                } else {
                    uiState.setValue(PodcastError(PodcastErrorCode.NO_CONTENT))
                }
            }
        }
    }

    private val episodesCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) =
            handleChildren(parentId, children)

        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>,
            extras: Bundle
        ) = handleChildren(parentId, children)

        // Non-Episode children are dropped, but an empty result is still published, which removes
        // the For You section on the next rebuild.
        private fun handleChildren(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>?) {
            children?.let { list ->
                episodesLiveData.setValue(list.mapNotNull { it as? Episode })
            }
        }
    }

    /**
     * The placeholders are posted before any source is attached. Each addSource callback ignores
     * the value it receives and rebuilds from all sources.
     */
    init {
        loadPlaceholders()
        mutableEpisodes.addSource(channelsLiveData) { onPlaybackReady() }
        mutableEpisodes.addSource(subscriptionsLiveData) { onPlaybackReady() }
        mutableEpisodes.addSource(episodesLiveData) { onPlaybackReady() }
        mutableEpisodes.addSource(suggestionsLiveData) { onPlaybackReady() }
        updateMyFollowing()
        // Errors from other subscriptions are ignored. A matching error also stops position
        // updates, since playback progress is no longer being shown.
        uiState.addSource(podcastServiceConnection.dataErrors) { dataError ->
            if (dataError.subscriptionId == podcastsId || dataError.subscriptionId == followingId) {
                stopPositionUpdates()
                val errorCode = when (dataError.type) {
                    DataErrorType.NETWORK_NOT_AVAILABLE -> PodcastErrorCode.NO_INTERNET
                    DataErrorType.DATA_FETCH_FAIL -> PodcastErrorCode.NO_CONTENT
                }
                uiState.setValue(PodcastError(errorCode))
            }
        }
    }

    /**
     * Output order is: browser link, optional Following section, then the modules, with For You
     * inserted before the module at the configured index, or after all modules when that index is
     * past the end.
     */
    private fun buildItems(
        podcastList: List<DiscoveryModule>,
        subscriptions: List<EpisodePlayedRecord>,
        currentMetadata: MediaMetadataCompat,
        playbackState: PlaybackStateCompat,
        episodes: List<Episode>,
        followings: List<FollowDbItem>?
    ): MutableList<ListItemModel> {
        val items = mutableListOf<ListItemModel>()

        // Following suggestions appear only when there is at least one module and the followed
        // list is non-null and non-empty; the header uses -1 as its module index.
        if (podcastList.isNotEmpty()) {
            followings?.let { followItems ->
                if (followItems.isNotEmpty()) {
                    val followingModel = FollowingUIModel(followItems)
                    val header = DiscoverSectionHeaderUIModel(
                        -1,
                        app.getString(Strings.FOLLOWING_SUGGESTIONS),
                        app.getString(Strings.FOLLOWING_PODCASTS_SUGGESTIONS),
                        followingModel
                    )
                    items.add(header)
                    items.add(followingModel)
                }
            }
        }

        // This is an index into podcastList. A position past the last module places the "For You"
        // section after all modules.
        val recentPlayedModulePosition =
            when (PctSdk.config.discoverConfig.pageConfig.recentPlayedModulePosition) {
                DiscoverPageConfig.RecentPlayedModulePosition.AboveFirstEditorialModule -> 0
                DiscoverPageConfig.RecentPlayedModulePosition.BelowFirstEditorialModule -> 1
            }
        // Becomes true if any rendered playlist episode is both the current item and playing; this
        // decides whether position updates run.
        var hasPlaying = false

        if (podcastList.isNotEmpty()) {
            // moduleIndex is 1-based. For example, with BelowFirstEditorialModule the second
            // module (index 1) gets moduleIndex 2.
            podcastList.forEachIndexed { index, playlist ->
                val moduleIndex = index + 1

                // The For You header shares moduleIndex with the module that follows it, while the
                // play-records group itself uses 0.
                if (index == recentPlayedModulePosition && episodes.isNotEmpty()) {
                    items.add(
                        DiscoverSectionHeaderUIModel(
                            moduleIndex,
                            app.getString(Strings.FOR_YOU)
                        )
                    )
                    val playRecords = episodes.mapIndexed { i, episode ->
                        episode.toPlayRecordUIModel(0, i)
                    }
                    items.add(DiscoverPlayRecordsUIModel(0, playRecords))
                }

                when (playlist.type) {
                    DiscoveryModule.ModuleType.PLAYLIST -> {
                        // Playlists with a null or empty episode list add nothing, not even a
                        // header.
                        if (playlist.episodesResult?.episodes?.isNotEmpty() == true) {
                            items.add(
                                DiscoverSectionHeaderUIModel(
                                    moduleIndex,
                                    playlist.title
                                )
                            )
                            // Each episode is matched to a play record by podcastId and episodeId,
                            // falling back to an empty record when none matches.
                            playlist.episodesResult!!.episodes!!.forEachIndexed { i, episode ->
                                val subscription =
                                    subscriptions.find { it.podcastId == episode.podcastId && it.episodeId == episode.id }
                                        ?: EpisodePlayedRecord.empty()
                                // The parent id combines moduleIndex and playlist id. playEpisode
                                // later passes it as the playback context.
                                val parentId = MediaIds.build(moduleIndex, playlist.id)
                                val episodeUi = episode.create(
                                    app.applicationContext,
                                    subscription,
                                    currentMetadata,
                                    playbackState,
                                    parentId,
                                    moduleIndex,
                                    i
                                )
                                items.add(episodeUi)
                                if (episodeUi.isNowPlaying && episodeUi.isPlaying) {
                                    hasPlaying = true
                                }
                            }
                        }
                    }
                    DiscoveryModule.ModuleType.CHANNEL -> {
                        if (playlist.podcastResult?.podcasts?.isNotEmpty() == true) {
                            items.add(
                                DiscoverSectionHeaderUIModel(
                                    moduleIndex,
                                    playlist.title
                                )
                            )
                            // Carousel adds one horizontal item per module. Grid pairs the
                            // podcasts into rows, so 5 podcasts give rows of 2, 2 and 1.
                            when (PctSdk.config.discoverConfig.pageConfig.channelLayoutType) {
                                DiscoverPageConfig.ChannelLayoutType.Carousel -> {
                                    items.add(
                                        DiscoverChannelsUIModel(
                                            moduleIndex,
                                            playlist.id,
                                            playlist.podcastResult!!.podcasts!!.map {
                                                it.toDiscoverPodcastUIModel(moduleIndex)
                                            }
                                        )
                                    )
                                }
                                DiscoverPageConfig.ChannelLayoutType.Grid -> {
                                    items.addAll(
                                        playlist.podcastResult!!.podcasts!!.map {
                                            it.toDiscoverPodcastUIModel(moduleIndex)
                                        }
                                            .chunked(2).map {
                                                DiscoverPodcastRowUIModel(it)
                                            }
                                    )
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        // This also covers an empty module list: the size is 0, so position 0 qualifies and For
        // You is shown alone when episodes exist. Its header index is size + 1.
        if (recentPlayedModulePosition >= podcastList.size && episodes.isNotEmpty()) {
            items.add(
                DiscoverSectionHeaderUIModel(
                    podcastList.size + 1,
                    app.getString(Strings.FOR_YOU)
                )
            )
            val playRecords = episodes.mapIndexed { i, episode ->
                episode.toPlayRecordUIModel(0, i)
            }
            items.add(DiscoverPlayRecordsUIModel(0, playRecords))
        }

        // The browser link is prepended only when there is content, so a build with no content
        // yields an empty list that replaces the placeholders.
        if (items.isNotEmpty()) {
            items.add(0, BrowserLinkViewHolder.BrowserLinkItem())
        }

        // Runs on every rebuild, so position updates follow whether anything is currently playing.
        if (hasPlaying) {
            startPositionUpdates()
        } else {
            stopPositionUpdates()
        }

        return items
    }

    // Shows the browser link followed by empty rows until the content is loaded.
    private fun loadPlaceholders() {
        // Posted, so the value is delivered later on the main thread rather than set immediately.
        mutableEpisodes.postValue(listOf(
            BrowserLinkViewHolder.BrowserLinkItem(),
            DiscoverEmptyUIModel,
            DiscoverEmptyUIModel,
            DiscoverEmptyUIModel,
            DiscoverEmptyUIModel
        ))
    }

    /**
     * Missing source values become empty lists, and missing metadata or playback state fall back
     * to PlaybackDefaults, so the list is rebuilt even when only some sources have loaded.
     */
    override fun onPlaybackReady() {
        episodeList.clear()
        episodesLiveData.value?.run {
            if (this.isNotEmpty()) {
                episodeList.addAll(this)
            }
        }
        channelsLiveData.value.let { modules ->
            subscriptionsLiveData.value.let { records ->
                val metadata = mediaMetadata.value ?: PlaybackDefaults.defaultMetadata
                val state = playbackState.value ?: PlaybackDefaults.defaultPlaybackState
                episodesLiveData.value.let { loadedEpisodes ->
                    val items = buildItems(
                        modules ?: emptyList(),
                        records ?: emptyList(),
                        metadata,
                        state,
                        loadedEpisodes ?: emptyList(),
                        suggestionsLiveData.value
                    )
                    mutableEpisodes.setValue(items)
                }
            }
        }
    }

    /**
     * The root subscription supplies modules, and the page subscription fetches page 0 with
     * EPISODE_PAGE_SIZE episodes. The returned ids are kept to match errors and to unsubscribe.
     */
    override fun onServiceConnected(connection: MediaPlaybackController) {
        podcastsId = connection.subscribeToRoot(channelsCallback)
        followingId = connection.subscribeToPage(
            0,
            EPISODE_PAGE_SIZE,
            episodesCallback
        )
    }

    /**
     * Tapping the episode that is current and playing toggles play/pause. Any other tap starts
     * that episode inside its parent context.
     */
    fun playEpisode(episode: EpisodeUIModel) {
        if (episode.isNowPlaying && episode.isPlaying) {
            serviceConnection.togglePlayPause()
        } else {
            serviceConnection.playEpisodeInContext(
                episode.parentMediaId,
                episode.podcastId,
                episode.id,
                episode.durationMillis
            )
        }
    }

    /**
     * Placeholders are shown only when the list is null or empty, so existing content stays
     * visible during a refresh. The refresh covers the root, the first episode page and the
     * followed podcasts.
     */
    fun reload() {
        if (episodes.value.isNullOrEmpty()) {
            loadPlaceholders()
        }
        serviceConnection.refreshData()
        serviceConnection.refreshPage(0, EPISODE_PAGE_SIZE)
        updateMyFollowing()
    }

    /**
     * Any pending fetch is cancelled before the login check, so logging out also stops a delayed
     * fetch. The delay lets callers postpone the refresh.
     */
    fun updateMyFollowing(delay: Long = 0L) {
        job?.cancel()
        if (!PctSdk.isLoggedIn()) return

        job = viewModelScope
            .launch(ExceptionHandler(CoroutineExceptionHandler)) {
                delay(delay)
                // The result is not used here.
                FollowRepository.getMyFollowing(0, 10, types = listOf(FollowableType.PODCAST))
            }
    }

    /**
     * Only subscriptions that were actually made, that is those with a stored id, are removed.
     */
    override fun onCleared() {
        super.onCleared()
        podcastsId?.run {
            serviceConnection.unsubscribe(this, channelsCallback)
        }
        followingId?.run {
            serviceConnection.unsubscribe(this, episodesCallback)
        }
    }

    /**
     * Registered under the CoroutineExceptionHandler key, so an uncaught exception in the follow
     * refresh job is handled here instead of being passed on.
     */
    private class ExceptionHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        // Failures while refreshing the followed podcasts are ignored.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
        }
    }

    /**
     * create ignores modelClass and always returns this view model, so the unchecked cast holds
     * only when it is requested for this class.
     */
    class ViewModelFactory(
        private val app: Application,
        private val connection: MediaPlaybackController
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DiscoverPageFragmentViewModel(app, connection) as T
        }
    }

    companion object {
        /**
         * The same size is used for the first subscription and for every reload of page 0.
         */
        private const val EPISODE_PAGE_SIZE = 5
    }
}
