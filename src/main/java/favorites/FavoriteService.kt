/*
 * Keeps an observable, cached list of favorite groups and sends every load and edit through a
 * lazily created backend. Each edit asks the backend for the resulting group list, publishes it
 * with Loaded status on the main dispatcher, runs the clear action, and returns the outcome as a
 * Result instead of throwing. Observers read getGroups, which passes on either all groups or only
 * the first, depending on useRawResult. reset drops both the state and the cached backend, so the
 * next call builds a new backend from the current migration flag.
 */
package favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import context.ApplicationContextRegistry
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import app.bus.api.BusPreferenceClient
import app.resources2.R

abstract class FavoriteService<Group, Item> {
   /**
    * LiveData values must be set on the main thread, so every suspend publish switches to this
    * dispatcher first.
    */
   private val dispatcher: CoroutineDispatcher = AppDispatchers.main()

   /**
    * Starts empty with NotLoadYet status, and reset puts it back to exactly this value.
    */
   private val groupsState: MutableLiveData<PreferenceResult<List<Group>>> =
      MutableLiveData(PreferenceResult(emptyList(), PreferenceStatus.NotLoadYet))

   /**
    * Cached backend: it is null until the first getDelegate call, and again after reset or after
    * reload with forceDifferentDelegate.
    */
   private var delegate: FavoriteBackend<Group, Item>? = null

   /**
    * The setter gets a different JVM name so it does not clash with the explicit setUseRawResult
    * below. The mediator reads this flag only when a new state arrives, so changing it has no
    * effect until the next publish.
    */
   @set:JvmName("assignUseRawResult") protected var useRawResult: Boolean = false

   /**
    * Mirrors the group state, either unchanged or reduced to its first group
    * when [useRawResult] is off.
    */
   private val liveGroups: LiveData<PreferenceResult<List<Group>>> =
      MediatorLiveData<PreferenceResult<List<Group>>>().apply {
         addSource(groupsState) { result: PreferenceResult<List<Group>> ->
            if (useRawResult) {
               value = result
            } else {
               var resultOnlyContainsFirst: PreferenceResult<List<Group>>

               // For example, data [A, B, C] becomes [A], and empty data stays empty; the status
               // is copied unchanged in both cases.
               val first = result.data.firstOrNull()

               resultOnlyContainsFirst = if (first == null) {
                  PreferenceResult(
                     emptyList<Group>(),
                     result.status
                  )
               } else {
                  PreferenceResult(
                     listOf(first),
                     result.status
                  )
               }

               value = resultOnlyContainsFirst
            }
         }
      }

   /**
    * Hook run after each successful edit, after reload unless skipClearAction is set, and on
    * reset; by default it does nothing.
    */
   open fun getClearAction(): () -> Unit = {}

   fun getGroups(): LiveData<PreferenceResult<List<Group>>> {
      return liveGroups
   }

   /**
    * Shared path for edits that return a group list. Any Exception from the block becomes a
    * failure and leaves the published state as it was.
    */
   private suspend fun updateGroupsSynchronously(block: suspend () -> List<Group>): Result<List<Group>> {
      return try {
         val results: List<Group> = block.invoke()
         publishGroups(results)
         getClearAction()()
         Result.success(results)
      } catch (e: Exception) {
         Result.failure(e)
      }
   }

   abstract fun createDelegate(useRawResult: Boolean): FavoriteBackend<Group, Item>

   private suspend fun getDelegate(): FavoriteBackend<Group, Item> {
      // The backend is built once, from the migration flag read at that moment, and then reused.
      // That flag is passed to createDelegate and does not set the useRawResult property.
      return delegate ?: createDelegate(BusPreferenceClient.isMigrated()).also {
         delegate = it
      }
   }

   private suspend fun publishGroups(
      groups: List<Group>,
      status: PreferenceStatus = PreferenceStatus.Loaded
   ) {
      withContext(dispatcher) {
         groupsState.value = PreferenceResult(groups, status)
      }
   }

   /**
    * Not a suspend function and sets the value directly, so it must be called on the main thread.
    */
   fun reset() {
      groupsState.value =
         PreferenceResult<List<Group>>(
            emptyList<Group>(),
            PreferenceStatus.NotLoadYet
         )

      delegate = null

      getClearAction().invoke()
   }

   suspend fun reload(
      forceDifferentDelegate: Boolean = false,
      skipClearAction: Boolean = false
   ): Result<List<Group>> {
      // Observers see an empty Loading state while the backend loads. If the backend throws, that
      // Loading state stays published, because only the success path publishes again.
      publishGroups(emptyList(), PreferenceStatus.Loading)

      // Dropping the cache makes getDelegate read the migration flag again and build a new
      // backend.
      if (forceDifferentDelegate)
         delegate = null

      return try {
         val result = getDelegate().reload()
         publishGroups(result)
         if (!skipClearAction) {
            getClearAction()()
         }
         Result.success(result)
      } catch (e: Exception) {
         Result.failure(e)
      }
   }

   suspend fun updateItem(item: Item, newItem: Item, groupId: Int): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().updateItem(item, newItem, groupId)
      }
   }

   suspend fun addItem(item: Item, groupId: Int): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().addItem(item, groupId)
      }
   }

   suspend fun addItemsToNewGroup(
      items: List<Item>,
      newGroupName: String
   ): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().addItemsToNewGroup(items, newGroupName)
      }
   }

   /**
    * Publishes the full list the backend returns, but gives the caller only the newly created
    * group from the pair.
    */
   suspend fun createGroup(groupName: String): Result<Group> {
      return try {
         val results: Pair<List<Group>, Group> = getDelegate().createGroup(groupName)
         publishGroups(results.first)
         getClearAction()()
         Result.success(results.second)
      } catch (e: Exception) {
         Result.failure(e)
      }
   }

   suspend fun removeGroups(groupIds: IntArray): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().removeGroups(groupIds)
      }
   }

   suspend fun removeItem(item: Item, groupIdToRemove: Int): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().removeItem(item, groupIdToRemove)
      }
   }

   suspend fun removeItems(items: List<Item>, groupId: Int): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().removeItems(items, groupId)
      }
   }

   suspend fun renameGroup(groupName: String, groupId: Int): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().renameGroup(groupName, groupId)
      }
   }

   suspend fun reorderGroup(newOrder: IntArray): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().reorderGroup(newOrder)
      }
   }

   suspend fun reorderGroupItem(groupIdsOrder: IntArray, groupId: Int): Result<List<Group>> {
      return updateGroupsSynchronously {
         getDelegate().reorderGroupItem(groupIdsOrder, groupId)
      }
   }

   fun setUseRawResult(useRawResult: Boolean) {
      this.useRawResult = useRawResult
   }

   /**
    * Base for backends: each operation throws a PreferenceException unless a subclass overrides
    * it. The list each operation returns replaces the whole published group state.
    */
   abstract class FavoriteBackend<Group, Item> {
      abstract val serviceName: String

      /**
       * Read from the application resources when the backend is constructed.
       */
      open val label: String = ApplicationContextRegistry.applicationContext.getString(R.string.favorites_default_group)

      open suspend fun reload(): List<Group> {
         throw notImplement("createGroup")
      }

      open suspend fun updateItem(item: Item, newItem: Item, groupId: Int): List<Group> {
         throw notImplement("updateItem")
      }

      open suspend fun addItem(item: Item, groupId: Int): List<Group> {
         throw notImplement("addItemToGroup")
      }

      open suspend fun addItemsToNewGroup(items: List<Item>, newGroupName: String): List<Group> {
         throw notImplement("addItemsToNewGroup")
      }

      open suspend fun createGroup(label: String): Pair<List<Group>, Group> {
         throw notImplement("createGroup")
      }

      open suspend fun removeGroups(groupIds: IntArray): List<Group> {
         throw notImplement("removeGroups")
      }

      open suspend fun removeItem(item: Item, groupId: Int): List<Group> {
         throw notImplement("removeItem")
      }

      open suspend fun removeItems(items: List<Item>, groupId: Int): List<Group> {
         throw notImplement("removeItems")
      }

      open suspend fun renameGroup(labelName: String, groupId: Int): List<Group> {
         throw notImplement("renameGroup")
      }

      open suspend fun reorderGroup(newGroupOrder: IntArray): List<Group> {
         throw notImplement("reorderGroup")
      }

      open suspend fun reorderGroupItem(groupIdsOrder: IntArray, groupId: Int): List<Group> {
         throw notImplement("reorderGroupItem")
      }

      /**
       * Builds the exception that the default operations throw, with a message made of serviceName
       * followed by the method name. The service turns that exception into Result.failure.
       */
      private suspend fun notImplement(methodName: String): PreferenceException =
         PreferenceException.notImplementException("$serviceName $methodName")
   }
}
