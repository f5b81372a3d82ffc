/*
 * Loads a rating question together with its histogram for a route and trip, and submits ratings,
 * reporting the outcome through a callback. getGarlaDexContent runs fetchQuestions first, then
 * uses the first question's id to call fetchResponses; postRating does the network call on the
 * background dispatcher and maps the HTTP status to a RatingResult.
 */
package app.bus.garladex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.retrofit.ApiServiceProvider
import app.coroutines.AppDispatchers
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexQuestion
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexRating
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexResponse
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GarlaDexViewModel : ViewModel() {
    private val scope = AppDispatchers.background()
    enum class RatingResult {
        NOT_THE_TIME,
        OVER_5_TIME,
        SUCCESS,
        OTHER_ERROR
    }

    // Cached question; when set, it is returned instead of being fetched
    private var question : GarlaDexQuestion? = null
    suspend fun getGarlaDexContent(routeId:Int, tripId:Int): Result<Pair<GarlaDexQuestion, GarlaDexResponse>>{
        val questionResult = fetchQuestions()
        if(questionResult.isFailure){
            // On failure exceptionOrNull is non-null, so the original error is passed on
            // unchanged.
            return Result.failure(questionResult.exceptionOrNull()!!)
        } else {
            // Only the first question's id is used; a null list, an empty list or a null id all
            // end in a failure.
            val questionId = questionResult.getOrThrow().questions?.firstOrNull()?.questionId
            return if(questionId == null) Result.failure(Exception("Fail to fetch questions")) else{
                val response = fetchResponses(questionId, routeId, tripId)
                // A failed histogram fetch drops its own exception for a generic one; on success
                // the whole question result is paired with the response.
                if(response.isFailure) Result.failure(Exception("Fail to fetch responses")) else Result.success(Pair(questionResult.getOrThrow(), response.getOrThrow()))
            }
        }
    }

    private suspend fun fetchQuestions():Result<GarlaDexQuestion>{
        return if(question != null) Result.success(question!!) else ApiServiceProvider.getService().getGarlaDexQuestions()!!
    }

    private suspend fun fetchResponses(questionId:Int, routeId:Int, tripId:Int):Result<GarlaDexResponse>{
        return ApiServiceProvider.getService().getRatingHistograms(questionId,routeId,tripId,"")!!

    }

    fun postRating(rating: GarlaDexRating, callback: (RatingResult) -> Unit){
        // Any exception that escapes the coroutine is still reported through the same callback, as
        // OTHER_ERROR.
        viewModelScope.launch (CoroutineExceptionHandler { coroutineContext, throwable ->
            callback(RatingResult.OTHER_ERROR)
        }){
            val result = withContext(scope){
                try{
                    val response = ApiServiceProvider.getService().submitRating(rating)
                    response.code()
                } catch (e:Exception){
                    // 999 falls outside every mapped status, so a call that throws ends up as
                    // OTHER_ERROR.
                    999
                }
            }

            // For example, 204 gives SUCCESS, 400 NOT_THE_TIME, 429 OVER_5_TIME, and 401 or 500
            // OTHER_ERROR.
            val ratingResult = when (result) {
                in 200..299 -> {
                    RatingResult.SUCCESS
                }

                400 -> {
                    RatingResult.NOT_THE_TIME
                }

                429 -> {
                    RatingResult.OVER_5_TIME
                }
                else -> {
                    RatingResult.OTHER_ERROR
                }
            }
            // Runs back on viewModelScope's main dispatcher after withContext returns, so the
            // callback may touch UI state.
            callback(ratingResult)
        }
    }
}
