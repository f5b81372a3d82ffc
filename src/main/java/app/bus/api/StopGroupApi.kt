/*
 * Declares suspending stop group operations: listing, creating, renaming, replacing and deleting
 * groups, and creating, replacing and deleting the stops inside them.
 */
package app.bus.api

import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup.StopGroups
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup.StopGroups.Stop
import retrofit2.http.Path

interface StopGroupApi {
    /**
     * A null result means no stop groups came back.
     */
    suspend fun getListOfStopGroups(): RemoteStopGroup?
    suspend fun createStop(stop: Stop, groupId: Int): Stop?
    suspend fun replaceStops(stops: StopGroups, @Path("groupId") groupId: Int): StopGroups?

    suspend fun updateStopGroupName(
        groupId: Int,
        data: GroupItem
    ): GroupItem?

    suspend fun createStopGroup(groupItem: GroupItem): GroupItem?
    suspend fun replaceStopGroups(remoteStops: RemoteStopGroup): RemoteStopGroup?
    suspend fun deleteStopGroup(groupId: Int)
    /**
     * The stop is identified by its group id and its own id, and nothing is returned.
     */
    suspend fun deleteStop(groupId: Int, stopId: Int)
}
