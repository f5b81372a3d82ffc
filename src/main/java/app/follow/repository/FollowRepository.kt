/*
 * Keeps a local Room cache of per-item follow state in step with a remote follow API, scoped to
 * whichever user is signed in. observeUser must run first: it sets userProfile, which every user
 * check reads, and each profile change that is not the stored user wipes the cache and stops
 * in-flight refreshes. getFollowItem hands back the database LiveData at once and launches a
 * background refresh in the shared scope, with refreshingKeys allowing one refresh per item at a
 * time. Follow and unfollow write the cache first and put the previous row back if the server call
 * fails. Server results are written only after checkSameUser confirms the profile has not changed
 * since the call began.
 */
package app.follow.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.follow.FollowDbItem
import app.follow.FollowDbItemDao
import app.follow.FollowState
import app.following.FollowItem
import app.following.FollowableType
import app.following.MyFollowedItem
import app.following.MyFollowing
import app.following.NotificationFrequency
import app.pageconfig.PctSdk
import app.podcast.model.UserProfile
import com.valsatec.android.podcast.follow.db.FollowDatabase
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FollowRepository {

    private const val TAG = "FollowRepository"

    /**
     * Built on first use; onCreate runs only when the database file is first created, so the
     * trigger with its 172800000 ms window (48 × 3600 × 1000) is installed once, not on each open.
     */
    private val database: FollowDatabase by lazy {
        Room.databaseBuilder(
            PctSdk.config.context,
            FollowDatabase::class.java,
            "pctsdk-follow-db"
        )
            .addCallback(object : RoomDatabase.Callback() {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    // 2 days
                    db.execSQL(FollowDbItemDao.createTriggerSql(172800000L))
                }
            })
            .build()
    }
    private val apiClient: FollowApiClient by lazy {
        FollowApiClient()
    }
    private val userIdHashStore: UserIdHashStore by lazy {
        UserIdHashStore(PctSdk.config.context)
    }
    private var dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * SupervisorJob keeps one failed refresh from cancelling the others; the scope reads
     * dispatcher once, here, at object initialisation.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Keys from dbKey for items whose refresh is running; a plain mutable set touched from IO
     * threads, so every access locks on the set itself.
     */
    private val refreshingKeys = mutableSetOf<String>()

    /**
     * Must be assigned by observeUser before any suspend API runs, or requireUser fails with
     * UninitializedPropertyAccessException.
     */
    @Suppress("ObjectPropertyNaming")
    lateinit var userProfile: LiveData<UserProfile>

    /**
     * Thrown by checkSameUser when the profile changed while a call was suspended.
     */
    class NotSameUserException : Exception("not same user")

    // switch db before changing user id hash

    /** Observe the UserProfile, then clear the
     * database for a different user
     */
    fun observeUser(user: LiveData<UserProfile>) {
        // Assigned before observing because observeForever may deliver the current value straight
        // away, and the refresh and user checks read this field.
        userProfile = user
        user.observeForever {
            onProfileChanged(user = it)
        }
    }

    /**
     * A throwaway scope is used so that cancelChildren on the shared scope cannot cancel this job
     * itself. A matching stored hash returns early with the cache kept; sign-out, a null guid or a
     * different user all fall through to the wipe, e.g. UserProfile.NONE leaves userId null and
     * ends in clearUserIdHash.
     */
    private fun onProfileChanged(user: UserProfile) {
        val onProfileChangedScope = CoroutineScope(SupervisorJob() + dispatcher)
        onProfileChangedScope.launch(ErrorHandler()) {
            var userId: String? = null
            if (user != UserProfile.NONE) {
                userId = user.guid
                if (userId != null) {
                    if (userIdHashStore.matchesUserId(userId)) {
                        Log.d(TAG, "SAME USER")
                        return@launch
                    }
                }
            } else {
                Log.d(TAG, "SIGN OUT")
            }
            // Cancelled refresh jobs do not reach RefreshErrorHandler, since cancellation is not
            // passed to exception handlers, so their keys are cleared here; otherwise later
            // refreshes for those items would be skipped.
            scope.coroutineContext.cancelChildren()
            synchronized(refreshingKeys) {
                refreshingKeys.clear()

            }
            // The hash changes only after the delete, so if deleteAll throws, ErrorHandler logs it
            // and the next profile value is compared against the old hash again.
            database.getFollowDao().deleteAll()
            if (userId != null) {
                userIdHashStore.storeUserIdHash(userId)
            } else {
                userIdHashStore.clearUserIdHash()
            }
        }
    }

    /**
     * Logs failures of the profile-change job instead of letting an uncaught exception from launch
     * reach the thread's default handler.
     */
    private class ErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, "Error at onUserProfileChanged", exception)
        }
    }

    /**
     * Frees the item's key when a refresh fails (for example requireUser, NotSameUserException or
     * a DAO error), so a later getFollowItem can try again.
     */
    private class RefreshErrorHandler(
        private val id: String,
        private val type: FollowableType,
        private val refreshKey: String
    ) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, "unable to refresh $id, $type", exception)
            synchronized(refreshingKeys) {
                refreshingKeys.remove(refreshKey)
            }
        }
    }

    /**
     * Only launches and returns; the caller does not wait. The user is captured before the key is
     * claimed so that checkSameUser can later reject a write made after a user switch, and
     * staleness is judged on the row read after claiming the key.
     */
    private suspend fun refreshItem(
        dao: FollowDbItemDao,
        id: String,
        type: FollowableType,
        displayName: String?,
        imageUrl: String?,
        alias: String?
    ) {
        val key = dbKey(id, type)
        scope.launch(RefreshErrorHandler(id, type, key)) {
            val user = requireUser()

            synchronized(refreshingKeys) {
                if (key in refreshingKeys) {
                    return@launch
                }
                refreshingKeys.add(key)
            }

            val item = dao.getItem(id, type)

            if (PctSdk.isLoggedIn() && isStale(item)) {
                val newItem = getRefreshedDbItem(this, id, type, item, displayName, imageUrl, alias)

                if (newItem != null) {
                    checkSameUser(user)
                    dao.insertAll(newItem)
                }
            }

            synchronized(refreshingKeys) {
                refreshingKeys.remove(key)
            }
        }
    }

    /**
     * Starts the confirmation and count requests concurrently as children of the refresh job, then
     * awaits each inside its own try, turning a failed confirmation into null and a failed count
     * into -1.
     */
    private suspend fun getRefreshedDbItem(
        scope: CoroutineScope,
        id: String,
        type: FollowableType,
        item: FollowDbItem?,
        displayName: String?,
        imageUrl: String?,
        alias: String?
    ): FollowDbItem? {
        Log.d(TAG, "start getRefreshedDbItem for $id, $type")

        val confirmationDefer = scope.async {
            apiClient.getFollowingConfirmation(listOf(id)).firstOrNull()
        }
        val countDefer = scope.async {
            apiClient.getFollowingCount(id).count
        }
        val confirmation = try {
            confirmationDefer.await()
        } catch (e: Exception) {
            // don't log cancellation
            if (e !is CancellationException) {
                Log.e(TAG, "Error at getConfirmation", e)
            }
            null
        }
        // Example: a confirmation with isFollowed true and frequency F yields (TRUE, F); a missing
        // confirmation yields (UNKNOWN, UNKNOWN).
        val (followState, notifyFreq) = if (confirmation != null) {
            if (confirmation.isFollowed) {
                FollowState.TRUE
            } else {
                FollowState.FALSE
            } to confirmation.notificationFrequency
        } else {
            FollowState.UNKNOWN to NotificationFrequency.UNKNOWN
        }

        var count = try {
            countDefer.await()

        } catch (e: Exception) {
            if (e !is CancellationException) {
                Log.e(TAG, "Error at getCount", e)
            }
            -1
        }

        // Both lookups failed, so nothing is learned; refreshItem writes nothing and the cached
        // row stays as it is.
        if (followState == FollowState.UNKNOWN && count == -1) {
            return null
        }

        // Cached values win; the caller's displayName, alias and imageUrl only fill in when there
        // is no row or that field is null.
        val ownDisplayName = item?.displayName ?: displayName
        val ownAlias = item?.alias ?: alias
        val ownImageUrl = item?.imageUrl ?: imageUrl
        // fix the count to at least 1 if the item is followed.
        // this count is not 100% accurate but it's reasonable.
        if (count != -1 && followState == FollowState.TRUE) {
            count = count.coerceAtLeast(1)
        }

        // The timestamp is copied from the cached row, or -1 when there is none; it is not set to
        // now here.
        val oldUpdateTime = item?.updateTime ?: -1L

        return FollowDbItem(
            id, type, ownDisplayName,
            ownAlias, ownImageUrl, count, followState, notifyFreq, oldUpdateTime
        )
    }

    // updates the local item first, then the server; restores the old item on failure
    suspend fun createFollowedItem(item: FollowItem): Boolean {
        // requireUser sits outside the try, so a signed-out caller gets IllegalStateException
        // rather than false. When no row existed, oldItem is null and the optimistic row stays
        // even on failure; a user switch ends up in the catch and returns false.
        return withContext(dispatcher) {
            val user = requireUser()

            val dao = database.getFollowDao()
            val oldItem = dao.followAndGetPreviousState(item.id, item.type)

            try {
                checkSameUser(user)
                val result = apiClient.createFollowedItem(item)
                if (!result) {
                    // restore the old item
                    oldItem?.let { dao.insert(it) }
                }
                result
            } catch (e: Exception) {
                oldItem?.let { dao.insert(it) }
                false
            }
        }
    }

    suspend fun deleteFollowedItem(id: String, type: FollowableType): Boolean {
        // Mirrors createFollowedItem; the server call sends only the id, while the cache is keyed
        // by id and type.
        return withContext(dispatcher) {
            val user = requireUser()

            val dao = database.getFollowDao()
            val oldItem = dao.unfollowAndGetPreviousState(id, type)

            try {
                checkSameUser(user)
                val result = apiClient.deleteFollowedItem(id)
                if (!result) {
                    // restore the old item
                    oldItem?.let { dao.insert(it) }
                }
                result
            } catch (e: Exception) {
                oldItem?.let { dao.insert(it) }
                false
            }
        }
    }

    /**
     * When logged in, the refresh runs in the background and its result arrives through the
     * returned LiveData, not through this call.
     */
    suspend fun getFollowItem(
        id: String,
        type: FollowableType,
        displayName: String?,
        imageUrl: String?,
        alias: String?
    ): LiveData<FollowDbItem?> {
        return withContext(dispatcher) {
            val dao = database.getFollowDao()

            if (PctSdk.isLoggedIn()) {
                refreshItem(dao, id, type, displayName, imageUrl, alias)
            }
            dao.observeItem(id, type)
        }
    }

    /**
     * Pure cache read with no refresh and no user check.
     */
    fun getFollowItems(
        limit: Int,
        type: FollowableType
    ): LiveData<List<FollowDbItem>> {
        return database.getFollowDao().observeItems(limit, type)
    }

    /**
     * A changed user makes checkSameUser throw to the caller before anything is written, even
     * though the API call succeeded.
     */
    suspend fun getMyFollowing(
        offset: Int,
        limit: Int,
        query: String? = null,
        types: List<FollowableType>
    ): MyFollowing {
        return withContext(dispatcher) {
            val user = requireUser()
            // 1. call api
            // 2. update database if api success
            // 3. return result to user
            val item = apiClient.getMyFollowing(offset = offset, count = limit, site = query, types = types)

            // if not same user, throw exception
            checkSameUser(user)
            val dao = database.getFollowDao()
            // Example: offset 0, limit 20, no items and total 0 means nothing of these types is
            // followed, so their rows are deleted; any other page is upserted. Rows missing from a
            // non-empty page are not removed.
            if (offset == 0 && limit > 0 && item.items.isEmpty() && item.total == 0) {
                // no items on the first page: delete the stored items of these types
                dao.deleteByTypes(types)
            } else {
                val items = item.items.map {
                    it.toFollowItem()
                }
                dao.insertAll(*items.toTypedArray())
            }
            item
        }
    }

    /**
     * Treats both a null value and UserProfile.NONE as signed out.
     */
    private fun requireUser(): UserProfile {
        val user = userProfile.value
        if (user == null || user == UserProfile.NONE) {
            throw IllegalStateException("none login")
        }
        return user
    }

    /**
     * Compares with UserProfile equality against the current LiveData value, so a new but equal
     * profile still counts as the same user.
     */
    private fun checkSameUser(user: UserProfile) {
        if (user != userProfile.value) {
            throw NotSameUserException()
        }
    }

    /**
     * 600000 ms is ten minutes. Example: a TRUE row with count 3 updated five minutes ago is
     * fresh; the same row updated eleven minutes ago is stale.
     */
    private fun isStale(item: FollowDbItem?): Boolean {
        return item == null || item.isFollowed == FollowState.UNKNOWN ||
                item.count < 0 || System.currentTimeMillis() - item.updateTime > 600000L
    }

    private fun MyFollowedItem.toFollowItem(): FollowDbItem {

        // Positional destructuring follows MyFollowedItem's componentN order; if its properties
        // were reordered, fields of the same type would be swapped silently.
        val (id, type, displayName, alias, imageUrl, count, notificationFrequency) = this

        return FollowDbItem(
            id = id,
            type = type,
            displayName = displayName,
            alias = alias,
            imageUrl = imageUrl,
            count = count,
            isFollowed = FollowState.TRUE,
            notificationFrequency = notificationFrequency,
            updateTime = System.currentTimeMillis() // this item is freshly from server
        )
    }

    /**
     * The type is part of the key, so the same id under two types refreshes independently.
     */
    private fun dbKey(id: String, type: FollowableType): String {
        return "$type;$id"
    }
}
