package app.search

import androidx.lifecycle.G_2
import androidx.lifecycle.J_2
import androidx.lifecycle.L_2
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

    private val _groupsItemsLiveData = J_2<List<RouteGroupItem>>().apply {
        s(_groupsResult) { result ->
            updateGroupItems(this) { result }
        }
    }
    private val _groupRoutes = t.G_2<G_2<List<FavoriteRoute>>>()

    val groupsResult: G_2<PreferenceResult<List<RouteGroup>>> get() = _groupsResult
    val groupIds: List<Int> get() = repository.groupIds
    val routes: List<Route> get() = repository.groups
    val groupRoutes: t.G_2<G_2<List<FavoriteRoute>>> get() = _groupRoutes
    val groupItemsLiveData: G_2<List<RouteGroupItem>> get() = _groupsItemsLiveData

    private fun updateGroupItems(
        liveData: J_2<List<RouteGroupItem>>,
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
            // are passed to n.
            val oldSet = _groupRoutes.toIntSet()
            result.data.forEach { group ->
                group.id?.let { id ->
                    val liveData = (_groupRoutes.h(id) as? L_2<List<FavoriteRoute>>)
                        ?: L_2()
                    liveData.r(group.routes.map { FavoriteRoute(it, true) })
                    _groupRoutes.m(id, liveData)
                    oldSet.remove(id)
                }
            }
            oldSet.forEach { id ->
                _groupRoutes.n(id)
            }
            // Only a changed list is pushed, but an empty list is pushed every time, even when
            // unchanged.
            if (_groupsItems != items || items.isEmpty()) {
                liveData.r(items)
                _groupsItems = items
            }
        }
    }
}
