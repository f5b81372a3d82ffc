/*
 * Favorite buses are served by one of two backends. One keeps trackers in a device-local
 * TrackerStore and shows them as a single synthetic group. The other calls a bus-group API and
 * keeps the returned groups in an in-memory cache. Every mutation returns the full group list, so
 * callers can replace their view with the result. Remote mutations patch the cache after the API
 * call, and they call reload when the target group or bus is not cached, so the patch path only
 * runs after a reload has filled the cache.
 */
package bus.favorites

import app.bus.api.BusGroupApi
import app.bus.api.BusPreferenceClient
import app.milavia.BusTracker
import bus.tracker.TrackerStore
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import context.ApplicationContextRegistry
import favorites.FavoriteService

object FavoriteBusDelegateFactory: FavoriteService<RemoteBusGroup.BusGroup, RemoteBusGroup.BusGroup.Bus>() {

    init {
        useRawResult = false
    }

    /**
     * A true argument gives the remote backend and false gives the local one; each call builds a
     * new instance, so separate remote delegates do not share a cache.
     */
    override fun createDelegate(useRaw: Boolean): FavoriteBackend<RemoteBusGroup.BusGroup, RemoteBusGroup.BusGroup.Bus> {
        return if (useRaw) {
            RemoteBusDelegate()
        } else {
            LocalBusDelegate()
        }
    }

    class LocalBusDelegate: FavoriteBackend<RemoteBusGroup.BusGroup, RemoteBusGroup.BusGroup.Bus>()
    {
        private val title = "local bus"
        override val serviceName: String
            get() = title

        // use API Favorite Bus groups with single bus groups
        // in local bus groups
        private fun toGroupList(list: List<BusTracker>): List<RemoteBusGroup.BusGroup> {
            val groupLabel = label
            val buses = list.map {
                RemoteBusGroup.BusGroup.Bus(
                    alias = it.alias,
                    licensePlate = it.busId,
                    id = null,
                )
            }
            // All trackers go into one group with id 0 and the inherited label, so group ids
            // passed to the local methods play no part; two trackers give one group holding two
            // buses, each with a null id.
            return listOf(RemoteBusGroup.BusGroup(
                id = 0,
                label = groupLabel,
                buses = buses
            ))
        }

        /**
         * A tracker matches only when both alias and license plate are equal; the first match
         * wins, and a null list is searched as empty and yields -1.
         */
        private fun indexOfBus(list: List<BusTracker>?, bus: RemoteBusGroup.BusGroup.Bus): Int {
            (list ?: emptyList()).forEachIndexed { idx, tracker ->
                if (tracker.alias == bus.alias && tracker.busId == bus.licensePlate) {
                    return idx
                }
            }
            return -1
        }

        /**
         * The store is saved and then reloaded before it is read, so each mutation persists its
         * change and returns a list built after the reload.
         */
        private fun toGroups(store: TrackerStore): List<RemoteBusGroup.BusGroup> {
            store.saveTrackers()
            store.loadTrackers()
            val trackers = store.getTrackers()
            return toGroupList(trackers ?: emptyList())
        }

        private val store: TrackerStore = TrackerStore(ApplicationContextRegistry.applicationContext)
        /**
         * The index parameter is not used; the lookup is by alias and plate, but removeTracker is
         * given only the license plate. When nothing matches, the list is still saved, reloaded
         * and returned.
         */
        override suspend fun removeItem(bus: RemoteBusGroup.BusGroup.Bus, index: Int): List<RemoteBusGroup.BusGroup> {
            val idx = indexOfBus(store.getTrackers(), bus)
            if (idx != -1) {
                store.removeTracker(bus.licensePlate)
            } // hidden failure
            return toGroups(store)
        }

        override suspend fun updateItem(oldItem: RemoteBusGroup.BusGroup.Bus, newItem: RemoteBusGroup.BusGroup.Bus, index: Int): List<RemoteBusGroup.BusGroup> {
            val idx = indexOfBus(store.getTrackers(), oldItem)
            if (idx != -1) {
                // The non-null assertion relies on the index lookup just above having found a
                // match in the same store.
                store.getTrackers()!![idx].setBus(newItem.alias, newItem.licensePlate)
            }
            return toGroups(store)
        }

        override suspend fun addItem(item: RemoteBusGroup.BusGroup.Bus, refId: Int): List<RemoteBusGroup.BusGroup> {
            // The tracker is appended without a duplicate check, and refId is not used.
            store.addTracker(BusTracker(item.alias, item.licensePlate))
            return toGroups(store)
        }

        /**
         * Unlike toGroups, this reads from the store without saving first.
         */
        override suspend fun reload(): List<RemoteBusGroup.BusGroup> {
            store.loadTrackers()
            return toGroupList(store.getTrackers() ?: emptyList())
        }

        override suspend fun reorderGroupItem(indices: IntArray, groupId: Int): List<RemoteBusGroup.BusGroup> {
            val oldTrackers = store.getTrackers() ?: emptyList()
            // Indices are current positions listed in the new order: [2,0,1] on [A,B,C] gives
            // [C,A,B]. An out-of-range index throws IndexOutOfBoundsException, and a repeated
            // index repeats that tracker.
            val newTrackers = indices.map {
                oldTrackers[it]
            }
            store.replaceTrackers(newTrackers)
            return toGroups(store)
        }
    }

    /**
     * The client defaults to BusPreferenceClient, and tests or callers can pass a different
     * BusGroupApi.
     */
    class RemoteBusDelegate(private val client: BusGroupApi = BusPreferenceClient): FavoriteBackend<RemoteBusGroup.BusGroup, RemoteBusGroup.BusGroup.Bus>()
    {
        private val title = "remote bus"

        override val serviceName: String
            get() = title

        /**
         * Linear search by bus id that returns the first match or -1; buses with a null id never
         * match.
         */
        private fun indexOfBusById(list: List<RemoteBusGroup.BusGroup.Bus>, busId: Int): Int {
            list.forEachIndexed { idx, bus ->
                if (bus.id == busId) {
                    return idx
                }
            }
            return -1
        }

        /**
         * Linear search by group id that returns the first match or -1.
         */
        private fun indexOfGroupById(list: List<RemoteBusGroup.BusGroup>, groupId: Int): Int {
            list.forEachIndexed { idx, group ->
                if (group.id == groupId) {
                    return idx
                }
            }
            return -1
        }

        /**
         * The cache starts empty, so any mutation made before the first reload falls through to
         * reload.
         */
        private var groups: List<RemoteBusGroup.BusGroup> = emptyList()

        override suspend fun removeItem(bus: RemoteBusGroup.BusGroup.Bus, groupId: Int): List<RemoteBusGroup.BusGroup> {
            // A null bus id throws IllegalStateException through error before any API call is
            // made.
            bus.id?.let { busId ->
                client.deleteBus(groupId, busId)

                // start modifying local bus
                val idxGroup = indexOfGroupById(groups, groupId)
                if (idxGroup != -1) {
                    val idxBus = indexOfBusById(groups[idxGroup].buses ?: emptyList(), busId)
                    if (idxBus != -1) {
                        // The cached bus list is copied, the bus is removed, and busCount and
                        // busTotal are set to the new size; removing one of three buses leaves
                        // both at 2.
                        val mdft = (groups[idxGroup].buses ?: emptyList()).toMutableList()
                        mdft.removeAt(idxBus)
                        groups = groups.toMutableList().apply {
                             set(
                                 idxGroup,
                                 groups[idxGroup].copy(
                                    buses = mdft,
                                     busCount = mdft.size,
                                     busTotal = mdft.size,
                                 )
                             )
                        }
                        return groups
                    }
                }
            } ?: error("bus id should not be null")

            // This is reached when the group or bus is missing from the cache, so the whole list
            // is fetched again.
            return reload()
        }

        override suspend fun updateItem(
            oldItem: RemoteBusGroup.BusGroup.Bus,
            newItem: RemoteBusGroup.BusGroup.Bus,
            groupId: Int
        ): List<RemoteBusGroup.BusGroup> {
            // A null id on oldItem throws before the API call. The cached entry becomes the API
            // result, or newItem when the API returns null, and the counts stay as they were
            // because the size does not change.
            oldItem.id?.let { busId ->
                val result = client.updateBus(newItem, groupId, busId)

                // start modifying local bus
                val idxGroup = indexOfGroupById(groups, groupId)
                if (idxGroup != -1) {
                    val idxBus = indexOfBusById(groups[idxGroup].buses ?: emptyList(), busId)
                    if (idxBus != -1) {
                        groups = groups.toMutableList().apply {
                            set(idxGroup, groups[idxGroup].copy(
                                buses = (groups[idxGroup].buses
                                    ?: emptyList()).toMutableList().apply {
                                        set(idxBus, result ?: newItem)
                                    }
                            ))
                        }
                        return groups
                    }
                }
            } ?: error("busId should not be null")

            return reload()
        }

        override suspend fun addItem(item: RemoteBusGroup.BusGroup.Bus, groupId: Int): List<RemoteBusGroup.BusGroup> {
            val result = client.createBus(item, groupId)

            // start modifying local bus
            val idxGroup = indexOfGroupById(groups, groupId)
            // If the group is not cached, the full list is fetched again instead.
            if (idxGroup != -1) {
                groups = groups.toMutableList().apply {
                    // A null result from createBus appends nothing, yet busCount and busTotal are
                    // still recomputed from the list.
                    val newBuses = (groups[idxGroup].buses ?: emptyList()).toMutableList().apply {
                        result?.let { add(it) }
                    }.toList()
                    set(idxGroup, groups[idxGroup].copy(
                        buses = newBuses,
                        busCount = newBuses.size,
                        busTotal = newBuses.size
                    ))
                }
                return groups
            }
            return reload()
        }

        override suspend fun reload(): List<RemoteBusGroup.BusGroup> {
            val response = client.getBusGroups()
            // A null response or missing busGroups empties the cache.
            groups = response?.busGroups.orEmpty()
            return groups
        }

        override suspend fun reorderGroupItem(
            indices: IntArray,
            groupId: Int
        ) : List<RemoteBusGroup.BusGroup> {
            val idxGroup = indexOfGroupById(groups, groupId)
            if (idxGroup == -1)
                return reload()

            // receive a sorted copy item list
            val sorted = indices.map {
                // Out-of-range indices are dropped by getOrNull and filterNotNull, so the list can
                // shrink; indices [1,5] on three buses keep one bus and set both counts to 1.
                groups[idxGroup].buses?.getOrNull(it)
            }.filterNotNull()

            // The group sent to replaceBus carries counts recomputed from the reordered list.
            val group = groups[idxGroup].copy(
                buses = sorted,
                busCount = sorted.size,
                busTotal = sorted.size
            )

            // update order
            client.replaceBus(group, groupId)

            // The cached group takes only the new buses list and keeps its earlier busCount and
            // busTotal.
            groups = groups.toMutableList().apply {
                set(idxGroup, groups[idxGroup].copy(buses = sorted))
            }
            return groups
        }
    }
}
