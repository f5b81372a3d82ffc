package app.uistate

/**
 * What the podcast page on screen shows; the mini player reads it to skip reopening that page.
 */
open class PodcastUiState

class DefaultPodcastUiState : PodcastUiState()

class PodcastRequestState(val podcastId: String) : PodcastUiState()

class EpisodeUiState(val podcastId: String, val episodeId: String) : PodcastUiState()
