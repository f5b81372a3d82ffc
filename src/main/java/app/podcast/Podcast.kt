/*
 * Models a podcast parsed from JSON as a browsable media item. The JSON constructor reads every
 * field and stamps parsed episodes with podcast details, and mergeEpisodes later folds more
 * episode pages into the mutable episodesResult.
 */
package app.podcast

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import app.media.id.MediaIds
import app.network2.NetUtils
import org.json.JSONObject

/**
 * The media description is built once from constructor values, so later changes to episodesResult
 * never alter it.
 */
data class Podcast(val id: String,
                   val title: String,
                   val artistName: String,
                   val cover: String,
                   val description: String,
                   val explicit: Boolean,
                   val feedUrl: String,
                   val url: String,
                   var episodesResult: EpisodesResult?) : MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder()
        .setMediaId(MediaIds.create(id))
        .setTitle(title)
        .setSubtitle(artistName)
        .setDescription(description)
        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE) {

    /**
     * A missing required key makes getString or getBoolean throw, while an absent or JSON-null
     * episodesResult becomes null.
     */
    constructor(jsonObject: JSONObject) : this(
            jsonObject.getString("id"),
            jsonObject.getString("title"),
            jsonObject.getString("artistName"),
            NetUtils.ensureHttps(jsonObject.getString("cover"))!!,
            jsonObject.getString("description"),
            jsonObject.getBoolean("explicit"),
            jsonObject.getString("feedUrl"),
            jsonObject.getString("url"),
            if (jsonObject.has("episodesResult") && !jsonObject.isNull("episodesResult")) EpisodesResult(jsonObject.getJSONObject("episodesResult")) else null) {
        // Episodes parsed from the podcast JSON inherit its id, title and cover
        episodesResult?.episodes?.forEach { episode ->
            episode.podcastId = id
            episode.podcastTitle = title
            episode.podcastCover = cover
        }
    }

    /**
     * A null argument leaves the current result untouched; with no current result the argument is
     * adopted as is, otherwise merge combines both.
     */
    fun mergeEpisodes(episodes: EpisodesResult?) {
        when {
            episodesResult == null -> episodesResult = episodes
            episodes != null -> episodesResult?.merge(episodes)
        }
    }
}
