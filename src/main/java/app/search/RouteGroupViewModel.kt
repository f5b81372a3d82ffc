package app.search

import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.model.FavoriteRoute
import app.model.Route
import app.search.group.RouteGroupItem
import bus.favorite.FavoriteRouteRepository
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

class RouteGroupViewModel(
    private val repository: FavoriteRouteRepository = FavoriteRouteRepository(),
) {
    private val _groupsResult = repository.groupsLiveData

    private var _groupsItems: List<RouteGroupItem> = emptyList()

    private val _groupsItemsLiveData = MediatorLiveData<List<RouteGroupItem>>().apply {
        addSource(_groupsResult) { result ->
            updateGroupItems(this) { result }
        }
    }
    private val _groupRoutes = SparseArray<LiveData<List<FavoriteRoute>>>()

    val groupsResult: LiveData<PreferenceResult<List<RouteGroup>>> get() = _groupsResult
    val groupIds: List<Int> get() = repository.getGroupIds()
    val routes: List<Route> get() = repository.groups
    val groupRoutes: SparseArray<LiveData<List<FavoriteRoute>>> get() = _groupRoutes
    val groupItemsLiveData: LiveData<List<RouteGroupItem>> get() = _groupsItemsLiveData

    private fun updateGroupItems(
        liveData: MediatorLiveData<List<RouteGroupItem>>,
        block: () -> PreferenceResult<List<RouteGroup>>?,
    ) {
        val result = block()
        // A null result or any status other than Loaded leaves the items and the per-group routes
        // untouched.
        if (result != null && result.status == PreferenceStatus.Loaded) {
            // Groups lacking an id or a name are left out of the item list.
            val items = result.data.mapNotNull { group ->
                val groupId = group.id
                val groupName = group.name
                if (groupId != null && groupName != null) {
                    RouteGroupItem(groupId, groupName)
                } else {
                    null
                }
            }
            // Ids still in this set after the loop belong to groups no longer in the result and
            // are removed.
            val oldSet = (0 until _groupRoutes.size()).map { _groupRoutes.keyAt(it) }.toMutableSet()
            result.data.forEach { group ->
                group.id?.let { id ->
                    val liveData = (_groupRoutes.get(id) as? MutableLiveData<List<FavoriteRoute>>)
                        ?: MutableLiveData()
                    liveData.value = group.routes.map { FavoriteRoute(it, true) }
                    _groupRoutes.put(id, liveData)
                    oldSet.remove(id)
                }
            }
            oldSet.forEach { id ->
                _groupRoutes.remove(id)
            }
            // Only a changed list is pushed, but an empty list is pushed every time, even when
            // unchanged.
            if (_groupsItems != items || items.isEmpty()) {
                liveData.value = items
                _groupsItems = items
            }
        }
    }
}
