/*
 * Declares Retrofit endpoints for a stream_view API. fetchIntegratedStream gets breaking news
 * together with a highlight list, fetchEditorialList gets an editorial list, and loadNextPage
 * posts a pagination body to get following pages. The fixed query parameters are written into each
 * path, and Retrofit appends the @Query values after them.
 */
package bus.news

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.BreakingPagination
import com.quatador.mobile.client.android.abu.bus.model.IntegratedBreakingNewsStream
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BreakingNewsApi {
    /**
     * This path has no leading slash, so it resolves against the base URL's path. The other two
     * start with a slash and resolve from the host root.
     */
    @GET(
        "api/v1/gql/stream_view?" +
            "namespace=abu&" +
            "id=bus-breakingnews&" +
            "version=v2&" +
            "region=TW&" +
            "site=travel&" +
            "lang=zh-Hant-TW&" +
            "device=smartphone"
    )
    suspend fun fetchIntegratedStream(
        @Query("listId") listId: String,
        @Query("hlListId") highlightId: String,
        @Query("count") count: Int?,
        @Query("snippetCount") snippetCount: Int?
    ): Result<IntegratedBreakingNewsStream>?

    @POST(
        "/api/v1/gql/stream_view?" +
            "namespace=abu&" +
            "id=editorial-list&" +
            "version=v1&" +
            "region=TW&" +
            "site=travel&" +
            "lang=zh-Hant-TW&" +
            "device=smartphone"
    )
    /**
     * Uses the same path and fixed parameters as fetchEditorialList, but sends the pagination as
     * the request body, serialized by the Gson converter.
     */
    suspend fun loadNextPage(
        @Query("listId") listId: String,
        @Query("snippetCount") snippetCount: Int,
        @Body pagination: BreakingPagination,
    ): Result<BreakingNews>?

    @GET(
        "/api/v1/gql/stream_view?" +
            "namespace=abu&" +
            "id=editorial-list&" +
            "version=v1&" +
            "region=TW&" +
            "site=travel&" +
            "lang=zh-Hant-TW&" +
            "device=smartphone"
    )
    suspend fun fetchEditorialList(
        @Query("listId") listId: String,
        @Query("count") count: Int,
        @Query("snippetCount") snippetCount: Int,
    ): Result<BreakingNews>?

}
