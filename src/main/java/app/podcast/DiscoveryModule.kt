/*
 * Models one discovery module as a browsable media item whose media ID comes only from its
 * position index. The JSON constructor reads the type, title and id, then fills one result field
 * that matches the type and leaves both null for unrecognised types. The ModuleMappers extensions
 * read those fields, so a module without the matching result maps to empty lists.
 */
package app.podcast

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import app.media.id.MediaIds
import org.json.JSONObject

/**
 * Two modules with the same moduleIndex present the same media ID to a media browser, whatever
 * their id or title.
 */
public class DiscoveryModule(
    public val moduleIndex: Int,
    public val type: ModuleType,
    public val title: String,
    public val id: String,
    public var podcastResult: PodcastResult? = null,
    public var episodesResult: EpisodesResult? = null,
) : MediaBrowserCompat.MediaItem(
    MediaDescriptionCompat.Builder()
        .setMediaId(MediaIds.discoveryModuleId(moduleIndex))
        .setTitle(title)
        .build(),
    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
) {
    public constructor(moduleIndex: Int, jsonObject: JSONObject) : this(
        moduleIndex,
        type = jsonObject.getString("type").let {
            // Matching is case-sensitive: "channel" or any other unlisted string becomes UNKNOWN
            // instead of failing.
            when (it) {
                "Channel" -> ModuleType.CHANNEL
                "Playlist" -> ModuleType.PLAYLIST
                else -> ModuleType.UNKNOWN
            }
        },
        title = jsonObject.getString("title"),
        id = jsonObject.getString("id")
    ) {
        // This body runs after the primary constructor, so type is already resolved. getJSONObject
        // throws if the key for that type is missing, and that fails the whole module.
        when (type) {
            ModuleType.CHANNEL -> {
                podcastResult = PodcastResult(jsonObject.getJSONObject("podcastsResult"))
            }

            ModuleType.PLAYLIST -> {
                episodesResult = EpisodesResult(jsonObject.getJSONObject("episodesResult"))
            }

            ModuleType.UNKNOWN -> {
                // nothing
            }
        }
    }

    /**
     * Compares all six properties, including the mutable result fields, so two modules with equal
     * index and id differ once their results differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiscoveryModule) return false

        if (moduleIndex != other.moduleIndex) return false
        if (type != other.type) return false
        if (title != other.title) return false
        if (id != other.id) return false
        if (podcastResult != other.podcastResult) return false
        if (episodesResult != other.episodesResult) return false

        return true
    }

    override fun hashCode(): Int {
        var result = moduleIndex.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + (podcastResult?.hashCode() ?: 0)
        result = 31 * result + (episodesResult?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DiscoveryModule(moduleIndex=$moduleIndex, type=$type, title=$title, id=$id, podcastResult=$podcastResult, episodesResult=$episodesResult)"
    }

    public enum class ModuleType { PLAYLIST, CHANNEL, UNKNOWN }
}
