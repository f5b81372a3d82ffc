/*
 * Runs a paged podcast search through a MediaPlaybackController and exposes the results, the last
 * error and the loading state as LiveData. search fetches the first page at offset 0 and replaces
 * the list. loadMore fetches from the stored next offset and appends to the list. Both pass their
 * results through updateResults, which writes searchResults, and every change to searchResults is
 * copied into mutableEpisodes. A callback whose query no longer matches keyword is dropped. A
 * keyword given while disconnected is stored and run again from onServiceConnected.
 */
package search2

import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.episode.ui.ListItemModel
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import app.podcast.Podcast
import app.podcast2.SearchHeaderUIModel
import app.podcast2.SearchItemMapper
import playback.MediaPlaybackController
import playback.MediaPlaybackController.DataErrorType
import viewmodel.PlaybackViewModel

class SearchResultViewModel(
    app: Application,
    serviceConnection: MediaPlaybackController
) : PlaybackViewModel(
    app,
    serviceConnection
) {
    /**
     * Starts as an empty list rather than null, so the requireNotNull calls in onPlaybackReady and
     * updateResults hold even before any search has returned.
     */
    private val searchResults = MutableLiveData<List<ListItemModel>>(emptyList())
    private val fetchError = MutableLiveData<PodcastError?>()
    val error: LiveData<PodcastError?>
        get() = fetchError
    private val loadingState = MutableLiveData<LoadingState>()
    val loadingStateLive: LiveData<LoadingState>
        get() = loadingState
    /**
     * Offset that loadMore requests next; updateResults sets it from each response, and -1 stops
     * paging.
     */
    private var nextOffset = 0

    /**
     * The current query; each search callback compares its query to this to discard stale
     * responses.
     */
    var keyword: String? = null
        private set

    enum class LoadingState {
        FIRST_LOADING,
        FIRST_LOAD_ERROR,
        LOADING_MORE,
        LOAD_MORE_ERROR,
        LOADED
    }

    class SearchResultViewModelFactory(
        private val app: Application,
        private val serviceConnection: MediaPlaybackController
    ) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Unchecked cast: a SearchResultViewModel is returned whatever modelClass is asked
            // for.
            return SearchResultViewModel(app, serviceConnection) as T
        }
    }

    init {
        // Each new value of searchResults is pushed on through onPlaybackReady.
        mutableEpisodes.addSource(searchResults) {
            onPlaybackReady()
        }
    }

    override fun onPlaybackReady() {
        // map builds a new list with the same items, so mutableEpisodes does not hold the
        // searchResults list itself.
        mutableEpisodes.value = requireNotNull(searchResults.value).map {
            it
        }
    }

    override fun onServiceConnected(connection: MediaPlaybackController) {
        this.keyword?.let {
            // Replays a keyword that search stored while the connection was down.
            this.search(this.keyword!!)
        }
    }

    // The first page replaces the current results, later pages are appended.
    private fun updateResults(offset: Int, items: List<ListItemModel>, isFirstPage: Boolean) {
        this.nextOffset = offset
        val resultToAppend = if (isFirstPage) {
            items
        } else {
            requireNotNull(this.searchResults.value) + items
        }
        this.searchResults.value = resultToAppend
        this.loadingState.value = LoadingState.LOADED
    }

    private fun mapFetchError(fetchError: DataErrorType?): PodcastError {
        return when (fetchError) {
            DataErrorType.NETWORK_NOT_AVAILABLE -> {
                PodcastError(PodcastErrorCode.NO_INTERNET)
            }
            // A missing extra or a value of another type reaches here as null and is reported as
            // an API request error.
            DataErrorType.DATA_FETCH_FAIL, null -> {
                PodcastError(PodcastErrorCode.API_REQUEST_ERROR)
            }
        }
    }

    fun loadMore() {
        if (serviceConnection.connected.value != true) {
            return
        }
        val keyword = this.keyword ?: return
        val nextOffset = this.nextOffset
        // An offset of -1 means there is no further page.
        if (nextOffset == -1) {
            return
        } else if (this.loadingState.value == LoadingState.FIRST_LOADING || this.loadingState.value == LoadingState.LOADING_MORE) {
            return
        }
        this.loadingState.value = LoadingState.LOADING_MORE
        this.serviceConnection.searchPodcasts(keyword, nextOffset, object : MediaBrowserCompat.SearchCallback() {
            override fun onSearchResult(
                query: String,
                extras: Bundle?,
                items: List<MediaBrowserCompat.MediaItem>
            ) {
                // A response for an earlier keyword arrives after a new search began; appending it
                // would mix two result sets.
                if (query != this@SearchResultViewModel.keyword) {
                    return
                }
                // With no extras the offset becomes -1, so later loadMore calls return early.
                val nextOffset = extras?.getInt("key_page_next_offset") ?: -1
                // Items that are not Podcast instances are dropped, not mapped.
                val result = items.mapNotNull {
                    (it as? Podcast)?.let { item -> SearchItemMapper.map(item) }
                }
                updateResults(nextOffset, result, false)
            }

            override fun onError(query: String, extras: Bundle?) {
                if (query != this@SearchResultViewModel.keyword) {
                    return
                }
                fetchError.value = mapFetchError(
                    extras?.getSerializable(
                        "key_data_fetch_error"
                    ) as? DataErrorType
                )
                // The loaded results stay in place, and because the state is no longer
                // LOADING_MORE, a later loadMore call retries the same offset.
                loadingState.value = LoadingState.LOAD_MORE_ERROR
            }
        })
    }

    fun search(keyword: String) {
        if (serviceConnection.connected.value != true) {
            // Only stored here; no request is sent until onServiceConnected calls search again.
            this.keyword = keyword
            return
        }

        if (keyword.isBlank()) {
            return
        } else if (this.loadingState.value == LoadingState.FIRST_LOADING
            && keyword == this.keyword
        ) {
            return
        }
        this.keyword = keyword
        this.nextOffset = 0
        this.fetchError.value = null
        this.loadingState.value = LoadingState.FIRST_LOADING
        this.serviceConnection.searchPodcasts(keyword, 0, object : MediaBrowserCompat.SearchCallback() {
            override fun onSearchResult(
                query: String,
                extras: Bundle?,
                items: List<MediaBrowserCompat.MediaItem>
            ) {
                if (query != this@SearchResultViewModel.keyword) {
                    return
                }
                val result = mutableListOf<ListItemModel>()
                // With a total of 42, the list begins with SearchHeaderUIModel(42) and the mapped
                // items follow.
                if (extras != null) {
                    // getInt gives 0 when the key is absent, so a header showing 0 is added
                    // whenever extras exist.
                    val totalResultsInt =
                        extras.getInt("key_pagination_results_total")
                    result += SearchHeaderUIModel(totalResultsInt)
                }
                result += items.mapNotNull {
                    (it as? Podcast)?.let { item -> SearchItemMapper.map(item) }
                }

                val nextOffset =
                    extras?.getInt("key_page_next_offset") ?: -1
                updateResults(nextOffset, result, true)
            }

            override fun onError(query: String, extras: Bundle?) {
                if (query != this@SearchResultViewModel.keyword) {
                    return
                }
                fetchError.value = mapFetchError(
                    extras?.getSerializable(
                        "key_data_fetch_error"
                    ) as? DataErrorType
                )
                // Unlike the load-more error, the list still holds whatever it held before this
                // search began.
                loadingState.value = LoadingState.FIRST_LOAD_ERROR
            }
        })
    }
}
