package app.bus.repository

import app.model.BikeStation
import app.network.retrofit.TransitClientProvider
import app.network.retrofit.TransitService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * Repository for bike station data.
 */
class BikeStationRepository(
    private val busService: TransitService = TransitClientProvider.getTransitService()
) {

    /**
     * Fetch bike stations, or an empty list if the request fails.
     */
    suspend fun fetchBikeStations(bikeXML: String): List<BikeStation> {
        // A failed request becomes an empty list, so callers cannot tell a failure from a
        // station-free result.
        return busService.getBike(bikeXML)!!.getOrNull() ?: emptyList()
    }

    /**
     * Continuously fetch bike stations at the given interval.
     */
    fun fetchBikeStationsPeriodically(bikeXML: String, intervalSeconds: Long): Flow<List<BikeStation>> {
        return flow {
            // The first fetch is emitted immediately. The loop ends when the collector is
            // cancelled.
            while (coroutineContext.isActive) {
                emit(fetchBikeStations(bikeXML))
                // The wait starts after each fetch finishes, for example 30 gives 30000 ms plus
                // the fetch time.
                delay(intervalSeconds * 1000)
            }
        }
    }
}
