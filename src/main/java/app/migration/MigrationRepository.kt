/*
 * Forwards to the bus preference client's local-preference upload and returns its result
 * unchanged.
 */
package app.migration

import android.content.Context
import app.bus.api.BusPreferenceClient

class MigrationRepository {
    suspend fun hasRemoteFavorites(context: Context): BusPreferenceClient.UploadResult {
        return BusPreferenceClient.uploadLocalPreference(context)
    }
}
