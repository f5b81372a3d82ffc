/*
 * Holds one page of episodes plus its pagination data, and merge adds later pages to it.
 */
package app.podcast

import org.json.JSONObject

public class EpisodesResult(public var episodes: List<Episode>, public var pagination: Pagination?) {
    /**
     * The episodes array is required. Pagination is null when its key is absent or holds JSON
     * null.
     */
    public constructor(jsonObject: JSONObject) : this(
        episodes = jsonObject.getJSONArray("episodes").parseEpisodes(),
        pagination = if (jsonObject.has("pagination") && !jsonObject.isNull("pagination")) {
            Pagination(jsonObject.getJSONObject("pagination"))
        } else {
            null
        }
    )

    /**
     * Builds a new list, so a list read earlier from episodes stays unchanged. For example, 20
     * current and 10 incoming episodes give 30, in that order. Pagination is replaced even by a
     * null one, and a null argument does nothing.
     */
    public fun merge(other: EpisodesResult?) {
        other?.also {
            episodes = mutableListOf<Episode>().apply {
                addAll(episodes)
                addAll(other.episodes)
            }
            pagination = other.pagination
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EpisodesResult) return false

        if (episodes != other.episodes) return false
        if (pagination != other.pagination) return false

        return true
    }

    override fun hashCode(): Int {
        var result = episodes.hashCode()
        result = 31 * result + (pagination?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "EpisodesResult(episodes=$episodes, pagination=$pagination)"
    }
}
