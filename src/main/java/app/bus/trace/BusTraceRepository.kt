/*
 * Wraps FavoriteBusDelegateFactory for bus tracking groups. busTraceState is fetched once, when
 * the repository is constructed, and is shared as LiveData. addBus and reload are suspend calls
 * that return the updated group list inside kotlin.Result.
 */
package app.bus.trace

import androidx.lifecycle.LiveData
import bus.favorites.FavoriteBusDelegateFactory
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup

class BusTraceRepository {
    private val api = FavoriteBusDelegateFactory
    private val busTraceState: LiveData<PreferenceResult<List<RemoteBusGroup.BusGroup>>> = api.getGroups()

    suspend fun addBus(bus: RemoteBusGroup.BusGroup.Bus, versionKey: Int): kotlin.Result<List<RemoteBusGroup.BusGroup>> {
        return api.addItem(bus, versionKey)
    }

    fun getBusTraceState() = busTraceState

    suspend fun reload(): kotlin.Result<List<RemoteBusGroup.BusGroup>> {
        return api.reload()
    }
}
