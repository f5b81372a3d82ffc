/*
 * Turns bike station loading into one suspend call. It switches to the default dispatcher and asks
 * the repository for a periodically refreshed flow, passing the configured URL and a 30-station
 * cap widened to Long.
 */
package app.bike

import app.bus.repository.BikeStationRepository
import app.coroutines.AppDispatchers
import app.model.BikeStation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class ListBikeStationsUseCase(
    private val bikeStationRepository: BikeStationRepository = BikeStationRepository(),
    private val configRepository: BikeConfigRepository = BikeConfigRepository(),
    private val defaultDispatcher: CoroutineDispatcher = AppDispatchers.getDefault()
) {
    /**
     * Only building the flow runs on defaultDispatcher; where its values are produced depends on
     * the repository's flow.
     */
    suspend operator fun invoke(): Flow<List<BikeStation>> = withContext(defaultDispatcher) {
        bikeStationRepository.fetchBikeStationsPeriodically(
            configRepository.getApiUrl(),
            configRepository.getMaxStationCount().toLong()
        )
    }
}
