/*
 * Each default method forwards to one abstract method, so implementers supply only the open calls
 * and observeUiState.
 */
package app.submodule

import android.content.Context
import androidx.lifecycle.LiveData
import app.uistate.PodcastUiState

/**
 * Opens the podcast screens and tells which one is shown.
 */
interface PCTUi : SubModule {

    enum class PageType { AUDIO, DISCOVER, PODCAST, SEARCH }

    fun openPodcast(context: Context, podcastId: String, fetchSubscription: Boolean)

    fun openLibrary(context: Context)

    fun openSearch(context: Context)

    fun openEpisode(context: Context, podcastId: String, episodeId: String, fetchSubscription: Boolean)

    fun observeUiState(): LiveData<PodcastUiState?>

    /**
     * Returns the same LiveData as observeUiState.
     */
    fun getUiStateLiveData(): LiveData<PodcastUiState?> = observeUiState()

    /**
     * Passes isFavorite through as openEpisode's fetchSubscription argument.
     */
    fun playEpisode(context: Context, podcastId: String, episodeId: String, isFavorite: Boolean) =
        openEpisode(context, podcastId, episodeId, isFavorite)

    /**
     * Forwards to openPodcast, with isSubscribed as the fetchSubscription argument.
     */
    fun subscribe(context: Context, podcastId: String, isSubscribed: Boolean) =
        openPodcast(context, podcastId, isSubscribed)

    fun openSettings(context: Context) = openSearch(context)
}
