/*
 * Converts an Episode into the metadata bundle used by media sessions and into the PodcastEpisode
 * view model, filling in fallbacks for missing podcast fields.
 */
package app.podcast

import android.support.v4.media.MediaMetadataCompat
import app.media.id.MediaIds
import app.podcast.model.PodcastEpisode

/**
 * Returns the [MediaMetadataCompat] for this episode
 */
public fun Episode.toMediaMetadata(): MediaMetadataCompat {
    val builder = MediaMetadataCompat.Builder().apply {
        // The ID matches the one Episode gives its MediaItem, because both come from
        // MediaIds.episodeId with the same podcastId and id.
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MediaIds.episodeId(podcastId, id))
        putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
        putString(MediaMetadataCompat.METADATA_KEY_ALBUM, podcastTitle ?: "")
        putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioUrl)

        // flags: playable item
        putLong("METADATA_KEY_FLAGS", 2L)

        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
        // Shows the podcast title when it is known and the artist name otherwise. If both are
        // null, a null subtitle is stored.
        putString(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
            podcastTitle ?: artistName
        )
        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
        putString(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
            // use our image if there is one, and fall back to the podcasts one
            cover ?: podcastCover
        )
        putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, 0L)
    }
    return builder.build()
}

public fun Episode.toEpisodeModel(): PodcastEpisode {
    // The model's id receives podcastId, while episodeId receives the episode's own id. A missing
    // podcast title or artist becomes an empty string.
    return PodcastEpisode(
        id = podcastId,
        episodeId = id,
        title = title,
        description = description,
        cover = cover ?: podcastCover,
        channel = podcastTitle ?: "",
        artistName = artistName ?: "",
    )
}
