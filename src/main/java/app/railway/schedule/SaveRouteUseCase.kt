/*
 * Stores an origin and destination pair as a search history entry in TrainPreferenceStore.
 */
package app.railway.schedule

import app.train.TrainSearchHistory
import app.train.TrainSearchOption
import app.train.TrainStation
import com.quatador.mobile.client.android.abu.bus.railway.repository.TrainPreferenceStore

class SaveRouteUseCase(
    private val repository: TrainPreferenceStore = TrainPreferenceStore()
) {
    suspend fun save(
        originStation: TrainStation,
        destinationStation: TrainStation,
        option: TrainSearchOption
    ) {
        // The entry is written with saveHistory to the same store that FetchSavedRoutesUseCase
        // reads back with fetchRoutes.
        repository.saveHistory(
            TrainSearchHistory(
                originStation = originStation,
                destinationStation = destinationStation
            )
        )
    }
}
