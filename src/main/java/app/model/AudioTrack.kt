package app.model

import app.episode.ui.EpisodeUIModel

/**
 * The episode a control of the audio page acts on.
 */
class AudioTrack(private val episode: EpisodeUIModel) {
    val title: String get() = episode.title
    val episodeId: String get() = episode.id
    val podcastId: String get() = episode.podcastId
    val podcastTitle: String? get() = episode.podcastTitle
    val audioUrl: String get() = ""
    val shareUrl: String get() = episode.id
}
