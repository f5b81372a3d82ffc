/*
 * Keeps the user's bus, route and stop preferences in step with a remote preference service and
 * tracks whether local preferences have been migrated there. The migration state is an Int in
 * AppPreferences.preferenceMigrated, read back through MigrationStatus. isMigrated answers from
 * that cached value and asks the server only when the value is DontKnow or a remote check is
 * forced; each successful remote check rewrites the cache. uploadLocalPreference runs login, cache
 * and remote checks before sending local data, then records Migrated or NotMigrated from the
 * outcome. The PreferenceApi overrides forward to PreferenceClientProvider.client and unwrap each
 * Result with getOrThrow, so failures surface as exceptions.
 */
package app.bus.api

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.estimation.AppPreferences
import app.network.retrofit.PreferenceClientProvider
import app.util3.sendPreferenceResultEvent
import network.HttpClientHolder
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference
import com.quatador.mobile.client.android.abu.bus.model.preference.readFromLocal
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import context.ApplicationContextRegistry
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response
import network.HttpRequestBuilder
import java.util.Locale

object BusPreferenceClient : PreferenceApi {
    /**
     * Used both as the target of the HEAD request sent when the existence check fails and as the
     * pattern isGroupsHeadRequest matches against.
     */
    private val groupsUrl = "${AppConfig.preferenceBaseUrl}/api/preference/v1/apps/bustaipei/groups"

    var isMigrationChecked = false

    /**
     * Outcome of an upload attempt; it is Parcelable so it can be written to and read from an
     * Android Parcel.
     */
    sealed class UploadResult : Parcelable {
        object Uploaded : UploadResult() {
            override fun describeContents() = 0

            /**
             * Writes a single placeholder Int that createFromParcel reads back and discards, so
             * the singleton is returned and the parcel's read position stays in step with what was
             * written.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Uploaded> =
                object : Parcelable.Creator<Uploaded> {
                    override fun createFromParcel(parcel: Parcel): Uploaded =
                        Uploaded.also { parcel.readInt() }

                    override fun newArray(size: Int): Array<Uploaded?> = arrayOfNulls(size)
                }
        }

        object Skipped : UploadResult() {
            override fun describeContents() = 0

            /**
             * Same placeholder scheme as Uploaded.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Skipped> =
                object : Parcelable.Creator<Skipped> {
                    override fun createFromParcel(parcel: Parcel): Skipped =
                        Skipped.also { parcel.readInt() }

                    override fun newArray(size: Int): Array<Skipped?> = arrayOfNulls(size)
                }
        }

        class Failure(val exception: Throwable) : UploadResult() {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The exception is stored with Java serialization, which Throwable supports;
                // createFromParcel casts it back to Throwable.
                parcel.writeSerializable(exception)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Failure> =
                    object : Parcelable.Creator<Failure> {
                        override fun createFromParcel(parcel: Parcel): Failure {
                            return Failure(parcel.readSerializable() as Throwable)
                        }

                        override fun newArray(size: Int): Array<Failure?> = arrayOfNulls(size)

                    }
            }
        }
    }

    private enum class MigrationStatus(val value: Int) {
        DontKnow(0), NotMigrated(1), Migrated(2);

        companion object {
            /**
             * Any stored value other than 1 or 2, for example 0 or an unexpected 5, maps to
             * DontKnow, which makes isMigrated ask the server again.
             */
            fun fromValue(value: Int): MigrationStatus {
                return when (value) {
                    NotMigrated.value -> NotMigrated
                    Migrated.value -> Migrated
                    else -> DontKnow
                }
            }
        }
    }

    /**
     * A true answer stores Migrated (2) and a false one stores NotMigrated (1); if
     * checkPreferenceExistence throws, nothing is stored and the exception propagates.
     */
    private suspend fun getMigrateStatusFromRemote(): Boolean {
        val remoteHasUploaded = checkPreferenceExistence()
        val status =
            if (remoteHasUploaded) MigrationStatus.Migrated
            else MigrationStatus.NotMigrated
        AppPreferences.instance.preferenceMigrated = status.value

        return remoteHasUploaded
    }

    /**
     * Checks run cheapest first: with no account it returns Failure without any network use, a
     * cached Migrated skips at once, and only when a forced remote check finds no uploaded data
     * are local preferences read and sent.
     */
    private suspend fun uploadLocalPreferenceInternal(context: Context): UploadResult {
        val appContext = context.applicationContext
        val isLogin = AccountManager2.getInstance(appContext).getCurrentAccount(context) != null

        if (!isLogin) return (UploadResult.Failure(java.lang.Exception("not login")))

        if (MigrationStatus.fromValue(AppPreferences.instance.preferenceMigrated) == MigrationStatus.Migrated) {
            return UploadResult.Skipped
        }

        try {
            // isMigrated(true) bypasses the cache and rewrites it; errors from the check, such as
            // the 401 PreferenceException, become a Failure here instead of propagating.
            if (isMigrated(true)) return UploadResult.Skipped
        } catch (e: Exception) {
            return UploadResult.Failure(e)
        }

        val localPreference = readFromLocal(context)
        localPreference.run {
            // fold turns the upload Result into Uploaded, or into a Failure carrying the upload's
            // exception.
            return uploadPreference(this).fold(
                onSuccess = {
                    UploadResult.Uploaded
                },
                onFailure = {
                    UploadResult.Failure(it)
                }
            )
        }
    }

    /**
     * The client returns a nullable Result; !! throws NullPointerException when it is null,
     * otherwise the Result is handed back for the caller to inspect.
     */
    private suspend fun uploadPreference(localPreference: RemotePreference): Result<RemotePreference> =
        PreferenceClientProvider.client.createPreference(localPreference)!!

    private suspend fun checkPreferenceExistence(): Boolean {
        try {
            var remotePreference: retrofit2.Response<Void> = PreferenceClientProvider.client.deleteGroups()
            val resultCode = remotePreference.code()
            // A 401 becomes a PreferenceException with ErrorCode.AuthInternalFailure, which then
            // goes through the catch below like any other error.
            if (resultCode == 401) throw PreferenceException("Auth fail", ErrorCode.AuthInternalFailure)
            // Lowercasing with the ENGLISH locale keeps the comparison independent of the device
            // locale. Data counts as present only for status 200 with header "true": 200 with
            // "True" gives true, 204 with "true" gives false, and 200 without the header gives
            // false.
            val hasUploadHeader = remotePreference.headers()["X-HasUploaded"]?.lowercase(Locale.ENGLISH)
            return (resultCode == 200 && "true" == hasUploadHeader)
        } catch (e: Exception) {
            // Report the failed check before passing the error on
            val httpResponse = HttpClientHolder.execute(HttpRequestBuilder(), null, groupsUrl, "head")
            sendPreferenceResultEvent(httpResponse)
            throw e
        }
    }

    /**
     * True for a request whose method is HEAD in any letter case and whose URL contains groupsUrl.
     */
    fun Request.isGroupsHeadRequest(): Boolean = method.equals("head", ignoreCase = true) 
            && url.toString().contains(groupsUrl)

    /**
     * Only checks that the X-HasUploaded header is present; its value, even "false", is not
     * examined.
     */
    fun Response.hasUploadedHeader(): Boolean = headers["X-HasUploaded"]?.let { true } ?: false

    /**
     * A logged-out user gets false with no network call and no cache write. With forceRemote the
     * cache is ignored; otherwise only a DontKnow value reaches the server.
     */
    suspend fun isMigrated(forceRemote: Boolean = false): Boolean {
        val ctx = ApplicationContextRegistry.applicationContext
        val isLogin = AccountManager2.getInstance(ctx).getCurrentAccount(ctx) != null

        if(!isLogin) return false;

        if (forceRemote) {
            return getMigrateStatusFromRemote()
        } else {
            return when (MigrationStatus.fromValue(AppPreferences.instance.preferenceMigrated)) {
                MigrationStatus.DontKnow -> getMigrateStatusFromRemote()
                MigrationStatus.NotMigrated -> false
                MigrationStatus.Migrated -> true
            }
        }
    }

    /**
     * Skipped or Uploaded stores Migrated and any Failure stores NotMigrated, including the
     * not-logged-in case, so the next non-forced isMigrated call answers false from the cache.
     */
    suspend fun uploadLocalPreference(context: Context): UploadResult {
        val uploadPreferenceResult = uploadLocalPreferenceInternal(context)

        val status =
            if (uploadPreferenceResult is UploadResult.Skipped || uploadPreferenceResult == UploadResult.Uploaded) {
                MigrationStatus.Migrated
            } else {
                MigrationStatus.NotMigrated
            }
        AppPreferences.instance.preferenceMigrated = status.value
        return uploadPreferenceResult
    }

    /**
     * Setting DontKnow makes the next isMigrated() call query the server again.
     */
    fun resetMigrationStatus() {
        AppPreferences.instance.preferenceMigrated = MigrationStatus.DontKnow.value
    }

    /**
     * runBlocking holds the calling thread until isMigrated finishes, including any remote check
     * it makes.
     */
    fun hasRemoteDataSynchronously(): Boolean = runBlocking { isMigrated() }

    /**
     * On success, an upload whose route, stop and bus resultsTotal are all 0 stores NotMigrated,
     * while anything else stores Migrated; a failed upload leaves the cached state unchanged and
     * its error is ignored here.
     */
    fun uploadPreferenceSynchronously(preference: RemotePreference) {
        runBlocking {
            uploadPreference(preference).onSuccess {
                if(preference.route.resultsTotal == 0
                    && preference.stop.resultsTotal == 0
                    && preference.bus.resultsTotal == 0) {
                    AppPreferences.instance.preferenceMigrated = MigrationStatus.NotMigrated.value
                } else {
                    AppPreferences.instance.preferenceMigrated = MigrationStatus.Migrated.value
                }
            }
        }
    }

    /**
     * Each override below unwraps the client's Result with getOrThrow, so a failed call throws its
     * exception; the string argument selects the preference type on client methods shared across
     * types.
     */
    override suspend fun createRouteGroup(groupItem: GroupItem): GroupItem =
        PreferenceClientProvider.client.createGroup(groupItem, "route")!!.getOrThrow()

    override suspend fun createRoute(
        groupItem: RemoteRouteGroup.RouteGroups.Route,
        groupId: Int
    ): RemoteRouteGroup.RouteGroups.Route = PreferenceClientProvider.client.createRoute(groupItem, groupId)!!.getOrThrow()


    /**
     * Route deletion goes through the shared deleteStopItem call with type "route".
     */
    override suspend fun deleteRoute(groupId: Int, id: Int) {
        PreferenceClientProvider.client.deleteStopItem(groupId, id, "route")!!.getOrThrow()
    }

    override suspend fun getRouteGroups(): RemoteRouteGroup? {
        return PreferenceClientProvider.client.getRouteGroups()!!.getOrThrow()
    }

    override suspend fun createStopGroup(groupItem: GroupItem): GroupItem =
        PreferenceClientProvider.client.createGroup(groupItem, "stop")!!.getOrThrow()

    override suspend fun deleteStopGroup(groupId: Int) {
        PreferenceClientProvider.client.deleteGroup(groupId, "stop")!!.getOrThrow()
    }

    override suspend fun getListOfStopGroups(): RemoteStopGroup? = PreferenceClientProvider.client.getStopGroups()!!.getOrThrow()

    override suspend fun updateStopGroupName(groupId: Int, name: GroupItem): GroupItem =
        PreferenceClientProvider.client.updateGroupItem(groupId, name, "stop")!!.getOrThrow()


    override suspend fun createStop(stopGroup: RemoteStopGroup.StopGroups.Stop, groupId: Int) =
        PreferenceClientProvider.client.createStop(stopGroup, groupId)!!.getOrThrow()

    override suspend fun replaceStops(stopGroup: RemoteStopGroup.StopGroups, groupId: Int): RemoteStopGroup.StopGroups =
        PreferenceClientProvider.client.replaceStops(stopGroup, groupId)!!.getOrThrow()

    /**
     * Same shared call as deleteRoute, with type "stop".
     */
    override suspend fun deleteStop(groupId: Int, id: Int) {
        PreferenceClientProvider.client.deleteStopItem(groupId, id, "stop")!!.getOrThrow()
    }

    override suspend fun replaceStopGroups(allStopGroups: RemoteStopGroup): RemoteStopGroup =
        PreferenceClientProvider.client.replaceStopGroups(allStopGroups)!!.getOrThrow()

    override suspend fun replaceRoutes(allRoutes: RemoteRouteGroup.RouteGroups, groupId: Int): RemoteRouteGroup.RouteGroups = PreferenceClientProvider.client.replaceRoutes(allRoutes, groupId)!!.getOrThrow()


    override suspend fun getBusGroups(): RemoteBusGroup? = PreferenceClientProvider.client.getBusGroups()!!.getOrThrow()

    override suspend fun createBus(ride: RemoteBusGroup.BusGroup.Bus, groupId: Int): RemoteBusGroup.BusGroup.Bus =
        PreferenceClientProvider.client.createBus(ride, groupId)!!.getOrThrow()

    override suspend fun replaceBus(rides: RemoteBusGroup.BusGroup, groupId: Int): RemoteBusGroup.BusGroup =
        PreferenceClientProvider.client.replaceBus(rides, groupId)!!.getOrThrow()

    override suspend fun updateBus(ride: RemoteBusGroup.BusGroup.Bus, groupId: Int, id: Int): RemoteBusGroup.BusGroup.Bus =
        PreferenceClientProvider.client.updateBus(ride, groupId, id)!!.getOrThrow()

    /**
     * Same shared deleteStopItem call, with type "bus".
     */
    override suspend fun deleteBus(groupId: Int, id: Int) {
        PreferenceClientProvider.client.deleteStopItem(groupId, id, "bus")!!.getOrThrow()
    }
}
