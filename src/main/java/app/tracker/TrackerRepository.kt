/*
 * Exposes favorite bus groups as LiveData and forwards each edit to a FavoriteService over
 * BusGroup and Bus. The suspend methods return whatever the service returns, and callers see
 * changed data only through groupsLiveData.
 */
package app.tracker

import androidx.lifecycle.LiveData
import bus.favorites.FavoriteBusDelegateFactory
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup.Bus
import favorites.FavoriteService

class TrackerRepository {
    /**
     * The factory object itself is the service, so every TrackerRepository uses that same object.
     */
    private val dataSource: FavoriteService<BusGroup, Bus> = FavoriteBusDelegateFactory
    /**
     * Read once at construction, so later edits must reach observers through this same LiveData.
     */
    val groupsLiveData: LiveData<PreferenceResult<List<BusGroup>>> = dataSource.getGroups()

    suspend fun addItem(bus: Bus, groupId: Int) = dataSource.addItem(bus, groupId)

    suspend fun reload() = dataSource.reload(true)

    suspend fun removeItem(bus: Bus, groupId: Int) = dataSource.removeItem(bus, groupId)

    suspend fun reorderGroupItem(ids: IntArray, groupId: Int) = dataSource.reorderGroupItem(ids, groupId)

    suspend fun updateItem(oldBus: Bus, newBus: Bus, groupId: Int) = dataSource.updateItem(oldBus, newBus, groupId)
}
