/*
 * Forwards each audio-player action to an EpisodePage logging call.
 */
package app.tracking

import podcast.tracking.EpisodePage

/**
 * The audio page's events, reported as the episode page's.
 */
class EpisodeAudioTracker {
    /**
     * One EpisodePage per tracker is shared by every call.
     */
    private val page = EpisodePage()

    fun trackScreenView() = page.logScreenView()
    /**
     * Logs with no item and with both the playing and complete flags false, whatever the player's
     * state.
     */
    fun trackPlayPauseClick() = page.logPlayerClick(null, isPlaying = false, isComplete = false)
    fun trackSeek() = page.seek()
    fun trackSkipBack() = page.rewind()
    fun trackSkipForward() = page.fastForward()
    fun trackSave(title: String, episodeId: String, audioUrl: String) = page.logEpisodeClick(title)
    fun trackPodcastClick(title: String) = page.logPodcastClick(title)
    fun trackShare(title: String) = page.logShare(title)
    fun trackDiscoverClick(title: String) = page.logExploreClick(title)
    fun trackSpeedChange(speed: Float) = page.logPlaySpeed(speed)
}
