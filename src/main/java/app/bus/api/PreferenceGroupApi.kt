/*
 * Retrofit declarations for the preference service. Each group endpoint sits under the bustaipei
 * app's groups path. POST creates a group or an item, PUT replaces a whole group or item list,
 * PATCH updates one group or bus, and DELETE removes a group or an item. Most calls return a
 * nullable Result, so callers must handle both a null and a failed Result. The crumb endpoint at
 * the end feeds CrumbProvider, which takes the crumb field and falls back to an empty string.
 */
package app.bus.api

import com.quatador.mobile.client.android.abu.bus.model.Crumb
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup.RouteGroups
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup.StopGroups
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit binds path values by name, not by parameter position. For example, deleteStopItem(7,
 * 42, "route") sends DELETE .../groups/route/7/items/42, so it removes route items as well as stop
 * items. The resource segment selects the group kind in the same way for createGroup, deleteGroup
 * and updateGroupItem.
 */
interface PreferenceGroupApi {
    /**
     * Each list query asks for at most 50 groups, with their items embedded through extraFields.
     * Groups beyond 50 are not returned by this call.
     */
    @GET("/api/preference/v1/apps/bustaipei/groups/stop?extraFields=stops&limit=50")
    suspend fun getStopGroups(): Result<RemoteStopGroup?>?

    @POST("/api/preference/v1/apps/bustaipei/groups/stop/{groupId}/items")
    suspend fun createStop(
        @Body data: StopGroups.Stop,
        @Path("groupId") groupId: Int,
    ): Result<StopGroups.Stop>?

    @HEAD("/api/preference/v1/apps/bustaipei/groups")
    suspend fun deleteGroups(): Response<Void>

    /**
     * This sends a whole RemotePreference to the groups root, unlike the other POSTs, which are
     * scoped to one resource or group.
     */
    @POST("/api/preference/v1/apps/bustaipei/groups")
    suspend fun createPreference(
        @Body data: RemotePreference,
    ): Result<RemotePreference>?

    @PUT("/api/preference/v1/apps/bustaipei/groups/stop")
    suspend fun replaceStopGroups(
        @Body data: RemoteStopGroup,
    ): Result<RemoteStopGroup>?

    @PUT("/api/preference/v1/apps/bustaipei/groups/stop/{groupId}/items")
    suspend fun replaceStops(
        @Body data: StopGroups,
        @Path("groupId") groupId: Int,
    ): Result<StopGroups>?

    @DELETE("/api/preference/v1/apps/bustaipei/groups/{resource}/{groupId}/items/{stopId}")
    suspend fun deleteStopItem(
        @Path("groupId") groupId: Int,
        @Path("stopId") stopId: Int,
        @Path("resource") resource: String,
    ): Result<Unit>?

    @POST("/api/preference/v1/apps/bustaipei/groups/{resource}")
    suspend fun createGroup(
        @Body data: GroupItem,
        @Path("resource") resource: String,
    ): Result<GroupItem>?

    @DELETE("/api/preference/v1/apps/bustaipei/groups/{resource}/{groupId}")
    suspend fun deleteGroup(
        @Path("groupId") groupId: Int,
        @Path("resource") resource: String,
    ): Result<Unit>?

    @PATCH("/api/preference/v1/apps/bustaipei/groups/{resource}/{groupId}")
    suspend fun updateGroupItem(
        @Path("groupId") groupId: Int,
        @Body data: GroupItem,
        @Path("resource") resource: String,
    ): Result<GroupItem>?

    @GET("/api/preference/v1/apps/bustaipei/groups/route?extraFields=routes&limit=50")
    suspend fun getRouteGroups(): Result<RemoteRouteGroup?>?

    @POST("/api/preference/v1/apps/bustaipei/groups/route/{groupId}/items")
    suspend fun createRoute(
        @Body data: RouteGroups.Route,
        @Path("groupId") groupId: Int,
    ): Result<RouteGroups.Route>?

    @PUT("/api/preference/v1/apps/bustaipei/groups/route/{groupId}/items")
    suspend fun replaceRoutes(
        @Body data: RouteGroups,
        @Path("groupId") groupId: Int,
    ): Result<RouteGroups>?

    @GET("/api/preference/v1/apps/bustaipei/groups/bus?extraFields=buses&limit=50")
    suspend fun getBusGroups(): Result<RemoteBusGroup?>?

    @POST("/api/preference/v1/apps/bustaipei/groups/bus/{groupId}/items")
    suspend fun createBus(
        @Body data: RemoteBusGroup.BusGroup.Bus,
        @Path("groupId") groupId: Int,
    ): Result<RemoteBusGroup.BusGroup.Bus>?

    @PATCH("/api/preference/v1/apps/bustaipei/groups/bus/{groupId}/items/{busId}")
    suspend fun updateBus(
        @Body data: RemoteBusGroup.BusGroup.Bus,
        @Path("groupId") groupId: Int,
        @Path("busId") busId: Int,
    ): Result<RemoteBusGroup.BusGroup.Bus>?

    @PUT("/api/preference/v1/apps/bustaipei/groups/bus/{groupId}/items")
    suspend fun replaceBus(
        @Body data: RemoteBusGroup.BusGroup,
        @Path("groupId") groupId: Int,
    ): Result<RemoteBusGroup.BusGroup>?

    @GET("/api/common/v1/crumb")
    suspend fun getCrumb(): Result<Crumb?>?
}
