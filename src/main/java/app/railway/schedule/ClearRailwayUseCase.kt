/*
 * Clears stored train preferences through TrainPreferenceStore. invoke is a suspend function
 * without the operator modifier, so call it by name.
 */
package app.railway.schedule

import com.quatador.mobile.client.android.abu.bus.railway.repository.TrainPreferenceStore

/**
 * Use case wrapper for TrainPreferenceStore.clear()
 */
class ClearRailwayUseCase(
    private val repository: TrainPreferenceStore = TrainPreferenceStore()
) {
    suspend fun invoke() {
        repository.clear()
    }
}
