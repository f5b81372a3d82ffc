/*
 * Returns the saved route history by handing the call straight to
 * TrainPreferenceStore.fetchRoutes, with no filtering or sorting here.
 */
package app.railway.schedule

import app.train.TrainSearchHistory
import com.quatador.mobile.client.android.abu.bus.railway.repository.TrainPreferenceStore

class FetchSavedRoutesUseCase(
    private val repository: TrainPreferenceStore = TrainPreferenceStore()
) {
    suspend fun fetch(): List<TrainSearchHistory> {
        return repository.fetchRoutes()
    }
}
