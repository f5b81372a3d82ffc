/*
 * Holds the one favorite route group being sorted, chosen by the constructor's groupId from the
 * repository's list, and runs reorder requests in viewModelScope. Every repository emission
 * selects the group again, so selectedGroup follows reorders saved through updateOrder. An
 * exception thrown in the reorder coroutine goes to a handler that only logs it, and the callback
 * then does not run.
 */
package app.favorite.sort

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.logging.AppLogger
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class FavoriteRouteSortViewModel (
    private val groupId: Int,
    private val repository: FavoriteRouteSortRepository = FavoriteRouteSortRepository()
): ViewModel() {

    val selectedGroup: LiveData<RouteGroup>
    private val exceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler()

    init {
        val liveData = MediatorLiveData<RouteGroup>()
        val groups = repository.routeGroups
        liveData.addSource(groups, RouteSortObserver { groups: List<RouteGroup> ->
            val group = groups.firstOrNull { group: RouteGroup -> group.id == groupId }
            liveData.value = group
        })
        selectedGroup = liveData
    }

    /**
     * The groupId parameter is separate from the constructor's groupId. The coroutine is cancelled
     * when the ViewModel is cleared, so the callback may never run; otherwise it runs on
     * viewModelScope's main dispatcher.
     */
    fun updateOrder(ordering: IntArray, groupId: Int, callback: (Result<List<RouteGroup>>) -> Unit) {
        viewModelScope.launch(exceptionHandler) { //KTX
            callback(repository.updateGroup(ordering, groupId))
        }
    }

    /**
     * It is installed as a context element of launch, which keeps uncaught exceptions from
     * reaching the thread's default handler.
     */
    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext,exception: Throwable) {
            AppLogger.errorThrowable(TAG, exception)
        }
    }

    private class RouteSortObserver (
        val function:(List<RouteGroup>) -> Unit
    ) : Observer<List<RouteGroup>> {
        override fun onChanged(value: List<RouteGroup>) {
            function(value)
        }
    }

    companion object {
        private val TAG = FavoriteRouteSortViewModel::class.java.canonicalName
    }

}
