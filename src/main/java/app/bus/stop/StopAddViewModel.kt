/*
 * Backs a screen that adds a stop to a favorite group, either an existing group or a new one, by
 * calling FavoriteStopService on a background dispatcher. The groups list merges the service's
 * groups with a selected index; entry 0 is the "new group" row and existing groups follow, shifted
 * by one. A selection counts only once the groups have loaded. Adding a stop comes as a suspend
 * call and as a callback wrapper, and exceptions in launched coroutines are logged. Failed reloads
 * are posted to error.
 */
package app.bus.stop

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.coroutines.AppDispatchers
import app.logging.AppLogger
import app.favorites.stop.FavoriteStopService
import app.model.Stop
import app.util3.postErrorIfFailed
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StopAddViewModel(private val repository: FavoriteStopService = FavoriteStopService) : ViewModel() {
    companion object {
        private val TAG = StopAddViewModel::class.java.canonicalName
    }

    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        AppLogger.errorThrowable(TAG, exception)
    }
    private val dispatcher = AppDispatchers.backgroundDispatcher()
    private val groupsSource = repository.getGroups()
    private val selectedIndex = MutableLiveData<Int>()
    /**
     * Rebuilt on every service emission and keeps the current selection; with no selection,
     * Int.MIN_VALUE matches no row. With selectedIndex 2 and groups [A, B], the rows are
     * [NewGroup(false), A(false), B(true)].
     */
    val groups: LiveData<PreferenceResult<List<GroupItem>>> = MediatorLiveData<PreferenceResult<List<GroupItem>>>().apply {
        addSource(groupsSource) { groups ->
            val selectedIndex = selectedIndex.value ?: Int.MIN_VALUE
            // The first entry creates a new group; the existing groups follow it.
            val newList = listOf(GroupItem.NewGroup(selectedIndex == 0, 0)) + groups.data.mapIndexed { index, group ->
                GroupItem.ExistedGroup(group.group.name, selectedIndex == index + 1, group.group.id)
            }
            this.value = PreferenceResult(newList, groups.status)
        }
        // Only re-flags the rows of an already loaded list, so the list's size and order stay the
        // same; before loading, a selection change is ignored here.
        addSource(selectedIndex) { index ->
            val oldResult = value ?: return@addSource
            if (oldResult.status != PreferenceStatus.Loaded) return@addSource
            val groupList = oldResult.data
            val newList = groupList.mapIndexed { i, group ->
                when (group) {
                    is GroupItem.NewGroup -> group.copy(selected = i == index)
                    is GroupItem.ExistedGroup -> group.copy(selected = index != null && i == index)
                }
            }
            this.value = oldResult.copy(data = newList)
        }
    }

    private val mutableError = MutableLiveData<Throwable?>()

    val error: LiveData<Throwable?> = mutableError
    /**
     * Uses the same numbering as the rows of groups, so 0 is the new-group row.
     */
    val currentSelectedIndex: Int? get() = selectedIndex.value

    /**
     * A selection made before the groups load is dropped, not held for later.
     */
    fun selectGroup(index: Int) {
        val oldState = groups.value ?: return
        if (oldState.status != PreferenceStatus.Loaded) return

        selectedIndex.value = index
    }

    /**
     * Only a failed Result reaches error; thrown exceptions go to the logger instead.
     */
    fun reload() = viewModelScope.launch(exceptionHandler) {
        val result = withContext(dispatcher) { repository.reload() }
        result.postErrorIfFailed(mutableError)
    }

    /**
     * The callback runs in viewModelScope after the background work. If the service throws, the
     * callback is never invoked.
     */
    fun addStopToGroup(stop: Stop, groupIndex: Int, callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit) {
        viewModelScope.launch(
            exceptionHandler
        ) {
            val result = addStopToGroup(stop, groupIndex)
            callback(result)
        }
    }

    /**
     * Switches to the background dispatcher itself, so it can be called from the main thread.
     */
    suspend fun addStopToGroup(stop: Stop, groupIndex: Int): Result<List<FavoritesActivity.FavoriteEntry>> = withContext(dispatcher) {
        repository.addItem(stop, groupIndex)
    }

    fun addStopToNewGroup(stop: Stop, groupName: String, callback: (Result<List<FavoritesActivity.FavoriteEntry>>) -> Unit) {
        viewModelScope.launch(
            exceptionHandler
        ) {
            val result = addStopToNewGroup(stop, groupName)
            callback(result)
        }
    }

    /**
     * Wraps the single stop in a one-item list for the service's batch call.
     */
    suspend fun addStopToNewGroup(stop: Stop, groupName: String): Result<List<FavoritesActivity.FavoriteEntry>> = withContext(dispatcher) {
        repository.addItemsToNewGroup(listOf(stop), groupName)
    }

    sealed class GroupItem {
        abstract val selected: Boolean

        data class NewGroup(override val selected: Boolean, val index: Int) : GroupItem()

        data class ExistedGroup(val groupName: String, override val selected: Boolean, val groupId: Int) : GroupItem()
    }

    /**
     * Ignores modelClass and always builds a StopAddViewModel with the default service.
     */
    class ViewModelFactory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return StopAddViewModel() as T
        }
    }
}
