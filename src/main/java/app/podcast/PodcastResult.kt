/*
 * Wraps the podcasts array of a JSON response, skipping entries that fail.
 */
package app.podcast

import org.json.JSONObject

data class PodcastResult(val podcasts: List<Podcast>) {
    constructor(jsonObject: JSONObject) : this(jsonObject.getJSONArray("podcasts").parsePodcasts())
}
