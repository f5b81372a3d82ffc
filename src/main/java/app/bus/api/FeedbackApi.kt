/*
 * Retrofit service for the feedback endpoints: fetching questions, posting a rating and reading
 * rating histograms, all as suspend calls. submitRating returns only the HTTP response with no
 * body, so callers can only check its status.
 */
package app.bus.api

import com.quatador.mobile.client.android.abu.bus.model.GarlaDexQuestion
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexRating
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FeedbackApi {
    @GET("/api/feedback/v1/questions")
    suspend fun getGarlaDexQuestions(): Result<GarlaDexQuestion>?

    @POST("/api/feedback/v1/rating")
    suspend fun submitRating(@Body rating: GarlaDexRating): Response<Void>

    /**
     * Qid fills the path segment, while routeKey, pathId and dateFrom are sent as query
     * parameters.
     */
    @GET("/api/feedback/v1/questions/{Qid}/ratingHistograms")
    suspend fun getRatingHistograms(
        @Path("Qid") qId: Int,
        @Query("routeKey") routeKey: Int,
        @Query("pathId") pathId: Int,
        @Query("dateFrom") dateFrom: String
    ): Result<GarlaDexResponse>?
}
