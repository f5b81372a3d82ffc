/*
 * Holds one page of podcast search results, read from results, with its pagination block.
 */
package app.podcast

import org.json.JSONObject

data class SearchResult(val list: List<Podcast>,
                        val pagination: Pagination) {
    constructor(jsonObject: JSONObject) : this(
            jsonObject.getJSONArray("results").parsePodcasts(),
            Pagination(jsonObject.getJSONObject("pagination")))
}
