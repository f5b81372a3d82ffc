/*
 * Declares the loyalty membership endpoints for bus check-in actions, their dry run, challenges,
 * terms of service and a crumb, each a suspend call returning a nullable Result. Retrofit resolves
 * paths that start with a slash from the host root and ignores any path in the base URL, while the
 * terms-of-service path has no slash and resolves under the base URL's path.
 */
package app.network.retrofit

import com.quatador.mobile.client.android.abu.bus.model.Crumb
import com.quatador.mobile.client.android.abu.bus.model.atos.ATOS
import com.quatador.mobile.client.android.abu.bus.model.loyalty.Challenges
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface LoyaltyService {

    /**
     * Sends the payload as a UTF-8 JSON body; the dry-run endpoint takes the same payload at a
     * path one segment deeper.
     */
    @Headers("Content-Type: application/json;charset=utf-8")
    @POST("/api/membership/v2/actions/checkin_bus")
    suspend fun doAction(@Body bodyPayload: DoActionPayload): Result<DoActionResult>?

    @Headers("Content-Type: application/json;charset=utf-8")
    @POST("/api/membership/v2/actions/checkin_bus/dryrun")
    suspend fun doActionDryRun(@Body bodyPayload: DoActionPayload): Result<DoActionResult>?

    @GET("/api/membership/v2/challengeSet/checkin_bus?appId=YOUR_APP_ID&includeProgress=true&badgeDetail=true&challengeTags=default,default-plant")
    suspend fun getChallenges(): Result<Challenges>?

    @GET("api/membership/v2/tos?appId=YOUR_APP_ID")
    suspend fun getTermsOfService(): Result<ATOS>?

    @GET("/api/membership/v2/crumb")
    suspend fun getCrumb(): Result<Crumb>?
}
