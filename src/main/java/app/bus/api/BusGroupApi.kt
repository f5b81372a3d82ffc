/*
 * Declares suspending operations on remote bus groups: fetching all groups, creating, updating or
 * deleting one bus in a group, and replacing a group's buses. A null result means no item came
 * back.
 */
package app.bus.api

import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup.Bus

interface BusGroupApi {
    suspend fun getBusGroups(): RemoteBusGroup?
    suspend fun createBus(bus: Bus, groupId: Int): Bus?
    suspend fun updateBus(bus: Bus, groupId: Int, byTime: Int): Bus?
    suspend fun replaceBus(busGroup: BusGroup, groupId: Int): BusGroup?
    suspend fun deleteBus(groupId: Int, busId: Int)
}
