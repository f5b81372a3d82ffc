/*
 * Calls a saved-query GraphQL endpoint over HTTP to create and delete followed items and to read
 * follow confirmation, follow counts and a paged list of what the user follows. Every request gets
 * its URL from buildSavedQueryUri and a new cookie-enabled client from createApiClient. Before a
 * create or delete, the code fetches a crumb with a separate GET and sends it as a query
 * parameter. Each response is unwrapped from its "data" object and passed to a parse function.
 * Conflict and not-found errors on writes are reported as success.
 */
package app.follow.repository

import android.net.Uri
import app.following.FollowItem
import app.following.FollowableType
import app.following.FollowedItem
import app.following.FollowingCount
import app.following.MyFollowing
import app.following.parseFollowedItems
import app.following.parseFollowingCount
import app.following.parseMyFollowing
import app.following.toJson
import app.network2.HttpException
import app.network2.JsonHttpClient
import app.network2.JsonHttpClientFactory
import app.pageconfig.PctSdk
import org.json.JSONObject

internal class FollowApiClient {

    /**
     * Makes its own GET request on each call, so every create or delete costs two requests; a null
     * response body throws NullPointerException.
     */
    private suspend fun getCrumb(): String {
        val crumbJson = createApiClient().getJson(buildSavedQueryUri("myfollow-crumb").build().toString())
        return crumbJson!!.getJSONObject("data").getString("crumb")
    }

    private fun getApiHost(): String = PctSdk.config.apiConfig.host

    private fun createApiClient(): JsonHttpClient {
        return JsonHttpClientFactory.create(getApiHost(), withCookies = true)
    }

    /**
     * The namespace default is read from the config at call time; returning the unbuilt builder
     * lets callers append more parameters before build().
     */
    private fun buildSavedQueryUri(id: String, namespace: String = PctSdk.config.apiConfig.namespace): Uri.Builder {
        return Uri.Builder()
            .path("/api/v1/gql/saved_query")
            .appendQueryParameter("namespace", namespace)
            .appendQueryParameter("version", "v1")
            .appendQueryParameter("id", id)
    }

    // Matches both the HTTP code and the status in the first error's extensions.
    private fun HttpException.hasErrorStatus(status: Int): Boolean {
        // Both the HTTP code and the status in the first error's extensions must equal the given
        // value; a null body yields false.
        return code == status && body?.let {
            JSONObject(it).getJSONArray("errors").getJSONObject(0).getJSONObject("extensions").getInt("status") == status
        } == true
    }

    suspend fun createFollowedItem(item: FollowItem): Boolean {
        val crumbWrapper = getCrumb()
        try {
            val result = createApiClient().postJson(
                buildSavedQueryUri("create-followed-item")
                    .appendQueryParameter("crumb", crumbWrapper)
                    .build().toString(),
                item.toJson(),
            )
            // Returns true only when the returned id equals item.id; any other id gives false.
            return result!!.getJSONObject("data").getJSONObject("result").getString("id") == item.id
        } catch (e: HttpException) {
            // A 409 that passes both checks counts as success; any other HTTP error propagates to
            // the caller.
            if (e.hasErrorStatus(409)) return true
            throw e
        }
    }

    suspend fun deleteFollowedItem(itemId: String): Boolean {
        val crumb = getCrumb()
        try {
            val result = createApiClient().postJson(
                buildSavedQueryUri("delete-followed-item")
                    .appendQueryParameter("crumb", crumb)
                    .appendQueryParameter("itemId", itemId)
                    .build().toString(),
                null,
            )
            return result!!.getJSONObject("data").getJSONObject("result").getString("id") == itemId
        } catch (e: HttpException) {
            // A 404 that passes both checks counts as success, so deleting reports true either
            // way; other HTTP errors are rethrown.
            if (e.hasErrorStatus(404)) return true
            throw e
        }
    }

    suspend fun getFollowingConfirmation(itemIds: List<String>): List<FollowedItem> {
        val uri = buildSavedQueryUri("following-confirmation")
            .appendQueryParameter("itemIds", itemIds.joinToString(",", "[", "]") { "\"$it\"" })
            .build().toString()
        val result = createApiClient().getJson(uri)
        val followedItems = result!!.getJSONObject("data").getJSONObject("followingConfirmation").getJSONArray("followedItems")
        return followedItems.parseFollowedItems()
    }

    suspend fun getFollowingCount(itemId: String): FollowingCount {
        val uri = buildSavedQueryUri("following-count")
            .appendQueryParameter("itemId", itemId)
            .build().toString()
        val result = createApiClient().getJson(uri)
        val followingCount = result!!.getJSONObject("data").getJSONObject("followingCount")
        return followingCount.parseFollowingCount()
    }

    /**
     * Results are requested newest first by created_at; offset and count are passed through
     * without checks, and region is the name of the configured enum.
     */
    suspend fun getMyFollowing(
        offset: Int,
        count: Int,
        site: String?,
        types: List<FollowableType>?,
    ): MyFollowing {
        val uriBuilder = buildSavedQueryUri("my-following")
            .appendQueryParameter("offset", offset.toString())
            .appendQueryParameter("count", count.toString())
            .appendQueryParameter("region", PctSdk.config.region.name)
            .appendQueryParameter("orderBy", "created_at")
            .appendQueryParameter("order", "desc")

        // site is added only when non-null; types is added only when non-null and non-empty,
        // joined by commas from each value, so two types give "x,y".
        site?.let { uriBuilder.appendQueryParameter("site", it) }
        types?.takeIf { it.isNotEmpty() }?.let { list ->
            uriBuilder.appendQueryParameter("types", list.joinToString(",") { it.value })
        }

        val result = createApiClient().getJson(uriBuilder.build().toString())
        val myFollowing = result!!.getJSONObject("data").getJSONObject("myFollowing")
        return myFollowing.parseMyFollowing()
    }

    companion object
}
