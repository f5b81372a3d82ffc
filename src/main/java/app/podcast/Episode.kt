/*
 * Represents one podcast episode both as a value object and as a playable, non-browsable media
 * item. Its JSON constructor reads the fields from a single object, passes the audio and cover
 * URLs through NetUtils.ensureHttps and supplies defaults for optional fields. It takes the
 * podcast title from an optional nested podcast object. equals, hashCode and toString cover every
 * property, and the mapper extensions turn an Episode into media metadata or a PodcastEpisode
 * model.
 */
package app.podcast

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import app.media.id.MediaIds
import app.network2.NetUtils
import org.json.JSONObject

/**
 * @param [id] The episodes ID
 * @param [title] The episodes name
 * @param [description] A description for what this episode is about
 */
public class Episode(
    public val id: String,
    public val title: String,
    public val artistName: String?,
    public val audioType: String?,
    public val audioUrl: String,
    public val duration: Long,
    public val episode: String?,
    public val season: String?,
    public val explicit: Boolean,
    public val url: String,
    public val description: String,
    public val publishDate: String?,
    public val cover: String?,
    public var podcastId: String,
    public var podcastTitle: String? = null,
    public var podcastCover: String = ""
) : MediaBrowserCompat.MediaItem(
    MediaDescriptionCompat.Builder()
        .setMediaId(MediaIds.episodeId(podcastId, id))
        .setTitle(title)
        .setSubtitle(podcastTitle)
        .setDescription(description)
        .setMediaUri(Uri.parse(audioUrl))
        .build(),
    // Note that we allow only playable, not browsable
    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE,
) {
    /**
     * The keys id, title, artistName, audioUrl, explicit, url, publishDate and podcastId are
     * required, because getString and getBoolean throw JSONException when they are absent.
     * duration falls back to 0 through optLong, and description falls back to an empty string. The
     * !! on audioUrl makes construction throw if ensureHttps yields null. parseEpisodes catches
     * these exceptions and drops the entry.
     */
    public constructor(jsonWidget: JSONObject) : this(
        id = jsonWidget.getString("id"),
        title = jsonWidget.getString("title"),
        artistName = jsonWidget.getString("artistName"),
        audioType = NetUtils.getStringOrNull(jsonWidget, "audioType"),
        audioUrl = NetUtils.ensureHttps(jsonWidget.getString("audioUrl"))!!,
        duration = jsonWidget.optLong("duration"),
        episode = NetUtils.getStringOrNull(jsonWidget, "episode"),
        season = NetUtils.getStringOrNull(jsonWidget, "season"),
        explicit = jsonWidget.getBoolean("explicit"),
        url = jsonWidget.getString("url"),
        description = NetUtils.getStringOrNull(jsonWidget, "description") ?: "",
        publishDate = jsonWidget.getString("publishDate"),
        cover = NetUtils.ensureHttps(NetUtils.getStringOrNull(jsonWidget, "cover")) ?: "",
        podcastId = jsonWidget.getString("podcastId")
    ) {
        // the podcast object may be missing or null in the json
        if (jsonWidget.has("podcast") && !jsonWidget.isNull("podcast")) {
            // If getStringOrNull yields null here, toMediaMetadata stores an empty album and uses
            // artistName as the display subtitle.
            podcastTitle = NetUtils.getStringOrNull(jsonWidget.getJSONObject("podcast"), "title")
        }
    }

    /**
     * Compares all sixteen properties, including the mutable podcastId, podcastTitle and
     * podcastCover. Two episodes with the same id but different podcast titles are therefore not
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Episode) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (artistName != other.artistName) return false
        if (audioType != other.audioType) return false
        if (audioUrl != other.audioUrl) return false
        if (duration != other.duration) return false
        if (episode != other.episode) return false
        if (season != other.season) return false
        if (explicit != other.explicit) return false
        if (url != other.url) return false
        if (description != other.description) return false
        if (publishDate != other.publishDate) return false
        if (cover != other.cover) return false
        if (podcastId != other.podcastId) return false
        if (podcastTitle != other.podcastTitle) return false
        if (podcastCover != other.podcastCover) return false

        return true
    }

    /**
     * Folds the same sixteen properties in declaration order with the multiplier 31, using 0 for
     * null values. This keeps it consistent with equals, so any property added to one must be
     * added to the other.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (artistName?.hashCode() ?: 0)
        result = 31 * result + (audioType?.hashCode() ?: 0)
        result = 31 * result + audioUrl.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + (episode?.hashCode() ?: 0)
        result = 31 * result + (season?.hashCode() ?: 0)
        result = 31 * result + explicit.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (publishDate?.hashCode() ?: 0)
        result = 31 * result + (cover?.hashCode() ?: 0)
        result = 31 * result + podcastId.hashCode()
        result = 31 * result + (podcastTitle?.hashCode() ?: 0)
        result = 31 * result + podcastCover.hashCode()
        return result
    }

    /**
     * Includes the full description text, so this string can be long.
     */
    override fun toString(): String {
        return "Episode(id=$id, title=$title, artistName=$artistName, audioType=$audioType, audioUrl=$audioUrl, duration=$duration, episode=$episode, season=$season, explicit=$explicit, url=$url, description=$description, publishDate=$publishDate, cover=$cover, podcastId=$podcastId, podcastTitle=$podcastTitle, podcastCover=$podcastCover)"
    }
}
