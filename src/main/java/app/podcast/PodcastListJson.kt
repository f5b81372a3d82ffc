/*
 * Turns a JSON array of wrapped podcast entries into Podcast objects, dropping any entry that
 * fails.
 */
package app.podcast

import org.json.JSONArray

fun JSONArray.parsePodcasts(): List<Podcast> {
    return parsePodcastArray(this)
}

// Entries that fail to parse are skipped
private fun parsePodcastArray(podcasts: JSONArray): List<Podcast> {
    return (0 until podcasts.length()).mapNotNull {
        try {
            // Each array element carries the podcast fields under its data key.
            Podcast(podcasts.getJSONObject(it).getJSONObject("data"))
        } catch (e: Exception) {
            null
        }
    }
}
