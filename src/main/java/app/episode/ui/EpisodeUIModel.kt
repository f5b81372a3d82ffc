/*
 * Holds the display-ready state of one episode for a list: preformatted text, playback flags,
 * progress and optional placement data.
 */
package app.episode.ui

/**
 * As a data class, equality and copy cover every constructor field, including the mutable desc and
 * durationDisplayText.
 */
data class EpisodeUIModel(
    val id: String,
    val title: String,
    val coverUrl: String?,
    val podcastId: String,
    val podcastTitle: String?,
    val artist: String?,
    var desc: String?,
    val publishDate: String, // formatted date text
    var durationDisplayText: String, // formatted duration text
    val durationMillis: Long,
    val isNowPlaying: Boolean,
    val isLoading: Boolean,
    val isPlaying: Boolean,
    val playingProgressMillis: Long,
    val playRecordProgressDisplayText: String, // formatted record text
    val parentMediaId: String = "",
    val parentModuleOrder: Int? = null,
    val contentPosition: Int? = null
) : ListItemModel
