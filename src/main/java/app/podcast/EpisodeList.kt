package app.podcast

import org.json.JSONArray

/**
 * Parses an episode list from this array, skipping entries that fail to parse
 */
internal fun JSONArray.parseEpisodes(): List<Episode> {
    return parseEpisodeList(this)
}

/**
 * Entries that are not objects, or whose Episode constructor throws, are dropped. The list keeps
 * array order and may be shorter than the array.
 */
private fun parseEpisodeList(jsonArray: JSONArray): List<Episode> {
    return mutableListOf<Episode>().apply {
        repeat(jsonArray.length()) {
            try {
                val jsonEpisode = jsonArray.getJSONObject(it)
                add(Episode(jsonEpisode))
            } catch (e: Exception) {
                /* ignore */
            }
        }
    }
}
