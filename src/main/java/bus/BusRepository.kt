/*
 * Fetches one bus's estimation through TransitService and maps the outcome to a Success, Offline
 * or Failure result.
 */
package bus

import app.bus.api.Services
import app.bus.estimation.BusEstimationResult
import app.network.retrofit.TransitService
import retrofit2.HttpException

class BusRepository(
    private val busService: TransitService = Services.getConfig()
) {

    /**
     * Executes the call synchronously. A success Result gives Success. An HttpException with code
     * 210 gives Offline. A missing body or any other failure falls through to a Failure naming the
     * bus id.
     */
    suspend fun fetchBus(busID: String): BusEstimationResult = busService.getBus(busID).execute().body()?.let {
        it.fold(
            {
                BusEstimationResult.Success(it, busID)
            },
            {
                if (it is HttpException) {
                    val code = it.code()
                    if (code == 210) {
                        BusEstimationResult.Offline(busID)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        )
    }?: BusEstimationResult.Failure(Exception("cannot fetch bus for $busID"), busID)

}
