/*
 * Sends podcast queries to the saved-query endpoint and turns the JSON replies into model objects.
 * Each public call fills a parameter map whose id entry names the saved query, builds the path
 * with those parameters, and makes a fresh JSON client for the configured base URL. It then reads
 * the payload out of the reply's data object. Episode, Podcast, SearchResult and DiscoveryModule
 * are built from that payload by their own constructors.
 */
package app.podcast.rawdata

import android.net.Uri
import app.network2.JsonHttpClientFactory
import app.network2.UriFactory
import app.pageconfig.PctSdk
import app.podcast.DiscoveryModule
import app.podcast.Episode
import app.podcast.Podcast
import app.podcast.SearchResult
import org.json.JSONObject
import java.util.HashMap

/**
 * API client for podcast-related requests
 */
object PodcastApiClient {
    /**
     * Read once when the object is first used, so a later change to the configured environment
     * does not reach this client.
     */
    private val baseUrl = PctSdk.config.environment().baseUrl()

    /**
     * Append query parameters to URI builder
     */
    private fun appendQueryParameters(builder: Uri.Builder, queryParams: Map<String, String>?): Uri.Builder {
        // A null map leaves the builder unchanged. Uri.Builder encodes each key and value as it
        // appends them.
        queryParams?.forEach { (key, value) ->
            builder.appendQueryParameter(key, value)
        }
        return builder
    }

    /**
     * Build complete URL path with query parameters
     */
    private fun buildPath(path: String, queryParams: Map<String, String>): String {
        val uriBuilder = UriFactory.createUriBuilder().path(path)
        return appendQueryParameters(uriBuilder, queryParams).toString()
    }

    /**
     * Get discovery modules for podcast browsing
     */
    suspend fun getDiscovery(level: Int): List<DiscoveryModule> {
        val params = HashMap<String, String>()
        params["id"] = "podcastDiscover"
        // A level of 0 or less omits showModule. For example, getDiscovery(2) sends
        // id=podcastDiscover and showModule=2, while getDiscovery(0) sends only id.
        if (level > 0) {
            params["showModule"] = level.toString()
        }
        
        val client = JsonHttpClientFactory.create(baseUrl)
        val query = buildPath("/api/v1/gql/saved_query", params)
        // The cast throws if the reply is not a JSON object, and getJSONObject throws if data or
        // result is missing. These failures reach the caller rather than producing an empty list.
        val jsonData = client.getJson(query) as JSONObject
        val modulesArray = jsonData.getJSONObject("data")
            .getJSONObject("result")
            .getJSONArray("modules")

        val discoveryModules = ArrayList<DiscoveryModule>()
        if (modulesArray != null) {
            val length = modulesArray.length()
            for (i in 0 until length) {
                // A bad entry is dropped but still uses up its index, so module numbers stay
                // 1-based positions in the reply. For example, if the second entry fails, the list
                // holds modules numbered 1 and 3.
                try {
                    val moduleJson = modulesArray.getJSONObject(i)
                    discoveryModules.add(DiscoveryModule(i + 1, moduleJson))
                } catch (ignored: Exception) {
                    // Skip malformed modules
                }
            }
        }
        return discoveryModules
    }

    /**
     * Get detailed information about a specific episode
     */
    suspend fun getEpisodeDetail(podcastId: String, episodeId: String): Episode {
        val params = HashMap<String, String>()
        params["id"] = "episode"
        params["podcastId"] = podcastId
        params["episodeId"] = episodeId
        
        val client = JsonHttpClientFactory.create(baseUrl)
        val query = buildPath("/api/v1/gql/saved_query", params)
        val response = client.getJson(query) as JSONObject
        
        val resultData = response.getJSONObject("data")
            .getJSONObject("result")
            
        return Episode(resultData)
    }

    /**
     * Get podcast details with optional episodes
     */
    suspend fun getPodcast(podcastId: String, offset: String? = null, includedFields: String? = "episodes"): Podcast {
        val params = HashMap<String, String>()
        params["id"] = "podcasts"
        params["podcastId"] = podcastId
        // At most 50 episodes are requested per page, and offset moves to later pages. Passing
        // null for includedFields leaves that parameter out entirely.
        params["limit"] = "50"
        
        includedFields?.let {
            params["includedFields"] = it
        }
        
        offset?.let {
            params["offset"] = it
        }
        
        val client = JsonHttpClientFactory.create(baseUrl)
        val query = buildPath("/api/v1/gql/saved_query", params)
        val response = client.getJson(query) as JSONObject
        
        // Unlike the other queries, the payload here sits under data.podcast rather than
        // data.result.
        val podcastData = response.getJSONObject("data")
            .getJSONObject("podcast")
            
        return Podcast(podcastData)
    }

    /**
     * Get podcast search results
     */
    suspend fun getSearchResult(searchTerm: String, offset: Int): SearchResult {
        val params = mapOf(
            "id" to "podcastSearch",
            "q" to searchTerm,
            "offset" to offset.toString()
        )
        
        val client = JsonHttpClientFactory.create(baseUrl)
        val query = buildPath("/api/v1/gql/saved_query", params)
        val response = client.getJson(query) as JSONObject
        
        val resultData = response.getJSONObject("data")
            .getJSONObject("result")
            
        return SearchResult(resultData)
    }
}
