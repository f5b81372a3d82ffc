/*
 * Manages a user's favorite bus stops, kept in named groups, through one of two backends chosen by
 * createDelegate: a local database and a remote server client. Both backends share one set of
 * operations (add, remove, bulk remove, rename and reorder for groups and for their stops), and
 * each operation returns the current list of FavoriteEntry wrappers built by wrapGroups. The local
 * delegate edits the shared DatabaseContents in place and always finishes through reload(), which
 * runs ensureGroup, load and save. The remote delegate sends each change to StopGroupApi and then
 * updates its cached groups list with rebuilt copies. It reloads from the server only when a
 * change would leave no group, and in that case it first replaces the server's groups with one
 * empty default group.
 */
package app.favorites.stop

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.bus.BusDatabase
import app.bus.api.BusPreferenceClient
import app.bus.api.StopGroupApi
import app.model.Route
import app.model.Stop
import app.resources2.R
import app.transit.favorites.FavoriteGroup
import app.widget.favorites.refreshIntent
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteEntry
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toFavorites
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toGroupList
import context.ApplicationContextRegistry
import favorites.AppDatabaseProvider
import favorites.DatabaseContents
import favorites.FavoriteService
import android.util.SparseArray

object FavoriteStopService : FavoriteService<FavoriteEntry, Stop>() {

    init {
        useRawResult = true
    }

    // Notifies listeners that the favorite stops changed.
    private val clearAction: () -> Unit = {
        val context = ApplicationContextRegistry.applicationContext
        context.sendBroadcast(refreshIntent(context))
    }

    /**
     * Keeps the input order and sets every key to null, so an empty group list gives an empty
     * result. Both delegates build their results through this function.
     */
    private fun wrapGroups(groups: List<FavoriteGroup>): List<FavoriteEntry> {
        return groups.map { FavoriteEntry(
            key = null,
            name = it.name,
            group = it,
        ) }
    }

    /**
     * Each call builds a new delegate, so a fresh remote delegate starts with an empty groups
     * cache until reload() or another call fills it.
     */
    override fun createDelegate(isRemote: Boolean): FavoriteService.FavoriteBackend<FavoriteEntry, Stop> {
        return if (isRemote) {
            FavoriteStopRemoteDelegate()
        } else {
            FavoriteStopLocalDelegate()
        }
    }

    /**
     * Returns the same lambda instance on every call; running it sends the refresh broadcast built
     * from the application context.
     */
    override fun getClearAction(): () -> Unit = clearAction

    class FavoriteStopLocalDelegate : FavoriteService.FavoriteBackend<FavoriteEntry, Stop>() {
        private val context: Context = ApplicationContextRegistry.applicationContext
        /**
         * Fetched once per delegate; every method below mutates this shared object and then reads
         * it back through reload().
         */
        private val categories = AppDatabaseProvider.getDatabase(context)
        override val serviceName: String = "local stop"

        /**
         * Matches on stopId, routeKey and pathId and removes only the first match. An unknown
         * categoryKey changes nothing and simply reloads.
         */
        override suspend fun removeItem(item: Stop, categoryKey: Int): List<FavoriteEntry> {
            val fave = findGroup(categories, categoryKey)
            fave?.let { g ->
                val idx = g.getFavorites().indexOfFirst {
                    it.stop.stopId == item.stopId && it.stop.routeKey == item.routeKey
                            && it.stop.pathId == item.pathId
                }
                if (idx != -1) {
                    g.removeFavoriteAt(idx)
                }

                // g may now be empty.
                if (g.isEmpty()) {
                    // category is last, so assign default
                    if (categories.favoriteGroups.size == 1) {
                        // Example: a single group holding one stop loses that stop, so the group
                        // is kept but renamed to label rather than deleted, and the group list
                        // never becomes empty.
                        g.name = label
                    } else { // otherwise remove
                        categories.removeGroup(g.id)
                    }
                }

            }
            // reload remaining data.
            return reload()
        }

        override suspend fun addItem(item: Stop, categoryKey: Int): List<FavoriteEntry> {
            // lastOrNull picks the last group with this id. An unknown id adds nothing, but reload
            // still runs.
            categories.favoriteGroups.lastOrNull {
                it.id == categoryKey
            }?.let {
                categories.addStop(it, item)
            }
            return reload()
        }

        override suspend fun addItemsToNewGroup(items: List<Stop>, stopCategory: String): List<FavoriteEntry> {
            // The group is created first so the stops can be added to it directly; both steps
            // happen before reload.
            categories.addFavorites(
                categories.createGroup(stopCategory),
                items,
            )
            return reload()
        }

        /**
         * Returns the first group with the id, unlike the lastOrNull lookups in addItem and
         * renameGroup.
         */
        private fun findGroup(categories: DatabaseContents, categoryKey: Int): FavoriteGroup? {
            return categories.favoriteGroups.firstOrNull {
                it.id == categoryKey
            }
        }

        /**
         * Every local method returns through here, so each result reflects the groups after
         * ensureGroup(label), load and save have run in that order.
         */
        override suspend fun reload(): List<FavoriteEntry> {
            categories.ensureGroup(label)
            categories.load(context)
            categories.save()

            return wrapGroups(categories.favoriteGroups)
        }

        /**
         * Ids become list positions through indexOfLast, and the set drops repeats. Example: group
         * ids [3,5,7] with keys [5,5,9] give indices {1}, so groups 3 and 7 are kept.
         */
        override suspend fun removeGroups(categoryKeys: IntArray): List<FavoriteEntry> {
            // indices of the local groups to remove.
            val removedIndices = mutableSetOf<Int>()
            for (categoryKey in categoryKeys) {
                val newCatIdx = categories.favoriteGroups.indexOfLast {
                    it.id == categoryKey
                }
                if (newCatIdx != -1) {
                    removedIndices.add(newCatIdx)
                }
            }
            if (removedIndices.isEmpty()) {
                return reload()
            }
            // Removing every group replaces them all with one new group with id 0 named label.
            if (categories.favoriteGroups.size == removedIndices.size) {
                val replaceCategories = listOf(FavoriteGroup(0,
                    label))
                categories.replaceGroups(replaceCategories);
                // clear all.
            } else {
                val replaceCategories = categories.favoriteGroups.filterIndexed { idx, _ -> !removedIndices.contains(idx) }
                categories.replaceGroups(replaceCategories)
            }
            // Saves the replaced list before reload runs its own ensureGroup, load and save
            // sequence.
            categories.save()
            return reload()
        }

        override suspend fun removeItems(items: List<Stop>, categoryKey: Int): List<FavoriteEntry> {
            // A missing group means nothing is removed, and only a reload runs.
            val given = findGroup(categories, categoryKey) ?: return reload()
            val toRemove = mutableSetOf<Int>()
            // Each stop maps to its first matching index, so repeated stops in items collapse to
            // one index in the set.
            items.forEach { stop ->
                val idx = given.getFavorites().indexOfFirst {
                    it.stop.stopId == stop.stopId && it.stop.routeKey == stop.routeKey
                            && it.stop.pathId == stop.pathId
                }
                if (idx != -1) {
                    toRemove.add(idx)
                }
            }

            if (toRemove.isEmpty()) {
                return reload()
            }

            // The group's count is compared with the number of distinct matched indices. When
            // every stop goes, the only group is cleared and renamed; otherwise the whole group is
            // removed.
            if (given.count == toRemove.size) {
                if (categories.favoriteGroups.size == 1) {
                    given.clear()
                    given.name = label
                } else {
                    categories.removeGroup(categoryKey)
                }
            } else {
                // Keeps the unmatched favorites in their order. Example: four favorites with
                // toRemove {0,2} keep the second and fourth.
                val replacement = given.getFavorites().filterIndexed { idx, fav ->
                    !toRemove.contains(idx)
                }
                given.replaceFavorites(replacement)
            }

            return reload()
        }

        override suspend fun renameGroup(stopCategory: String, categoryKey: Int): List<FavoriteEntry> {
            // Renames the last group with this id; an unknown id leaves the names unchanged.
            categories.favoriteGroups.lastOrNull {
                it.id == categoryKey
            }?.let {
                it.name = stopCategory
            }
            return reload()
        }

        override suspend fun reorderGroup(categoryKeys: IntArray): List<FavoriteEntry> {
            // Each value in categoryKeys is used as a position in the current favoriteGroups, not
            // as an id. Example: [2,0,1] moves the third group to the front. Every value must be a
            // valid index.
            categories.replaceGroups(categoryKeys.map { categories.favoriteGroups[it] })
            return reload()
        }

        override suspend fun reorderGroupItem(
            itemKeys: IntArray,
            categoryKey: Int
        ): List<FavoriteEntry> {
            // itemKeys are positions within this group's favorites; for instance, [1,0] swaps the
            // first two stops.
            val g = findGroup(categories, categoryKey) ?: return reload()
            g.replaceFavorites(itemKeys.map { g.getFavorites()[it] })
            return reload()
        }
    }

    /**
     * The client defaults to BusPreferenceClient; passing another StopGroupApi replaces every
     * server call below.
     */
    class FavoriteStopRemoteDelegate(
        private val client: StopGroupApi = BusPreferenceClient,
    ) : FavoriteService.FavoriteBackend<FavoriteEntry, Stop>() {
        private val context: Context = ApplicationContextRegistry.applicationContext
        /**
         * Cache of the last known groups. Most methods look up their target here, so until reload
         * fills it, lookups miss and the methods return the cached list unchanged.
         */
        private var groups: List<FavoriteEntry> = listOf()
        override val serviceName: String = "remote stop"

        /**
         * There are three cases. The last stop of the only group resets the server to one default
         * group and reloads. The last stop of one of several groups removes that group. Any other
         * case calls deleteStop and then drops the stop from the cached copy.
         */
        override suspend fun removeItem(item: Stop, categoryKey: Int): List<FavoriteEntry> {

            // stopGroups to guide which option to choose for group to be removed.
            val groupCount = groups.size
            // fav count key for case when only item remains in a category.
            val favCount: Int? = groups.lastOrNull {
                it.group.id == categoryKey
            }?.group?.count
            // Example: one cached group holding one stop meets this condition; the new group takes
            // its name from the favorites_default_group string resource.
            if (groupCount == 1 && favCount != null && favCount == 1) {
                createRemoteGroup(context.getString(R.string.favorites_default_group)) // replace a stop group.
                groups = reload()
                return groups
            }
            // A null favCount, meaning the group is not cached, still sends deleteStop, and the
            // method then returns the cache unchanged because idx is -1.
            if (favCount == null || favCount != 1) {
                client.deleteStop(categoryKey, item.remoteStopPrefId)
            } else {
                groups = removeGroup(categoryKey)
                return groups
            }

            // Builds a new list and a new FavoriteGroup instead of editing the cached group in
            // place.
            val groupsCopy = groups.toMutableList()
            val idx = groupsCopy.indexOfFirst {
                it.group.id == categoryKey
            }
            if (idx == -1) {
                return groups
            }

            val original = groupsCopy[idx]
            // Remote favorites match on remoteStopPrefId and stopId, unlike the local match on stopId,
            // routeKey and pathId.
            val deletedIdx = original.group.getFavorites().toMutableList().indexOfFirst { fav ->
                fav.stop.remoteStopPrefId == item.remoteStopPrefId && fav.stop.stopId == item.stopId
            }
            if (deletedIdx == -1) {
                return groups
            }
            // .toMutableList() shares references to objects,
            // so they must be copied before modifying.
            val copyFavorites = original.group.getFavorites().toMutableList()
            copyFavorites.removeAt(deletedIdx)
            // The replacement keeps the original id and name, so later lookups by categoryKey
            // still find it.
            val replacement = FavoriteGroup(original.group.id, original.group.name)
            replacement.addFavorites(copyFavorites)
            val updatedLocalEntry = original.copy(
                key = null,
                group = replacement
            )
            groupsCopy[idx] = updatedLocalEntry
            groups = groupsCopy.toList()
            return groups
        }

        /**
         * Not an override; removeItem and removeItems call it. Unless exactly one group is cached,
         * it deletes the group on the server and drops it from the cache. With one group cached,
         * it resets to a default group named label and reloads.
         */
        suspend fun removeGroup(categoryKey: Int): List<FavoriteEntry> {
            if (groups.size != 1) {
                client.deleteStopGroup(categoryKey)
            } else {
                // replace all groups with a single default group.
                createRemoteGroup(label)
                groups = reload()
                return groups
            }

            val groupsCopy = groups.toMutableList()
            val idx = groupsCopy.indexOfFirst {
                it.group.id == categoryKey
            }
            if (idx != -1) {
                groupsCopy.removeAt(idx)
            }
            groups = groupsCopy.toList()
            return groups
        }

        override suspend fun addItem(item: Stop, categoryKey: Int): List<FavoriteEntry> {
            // An unknown category returns the cache without any server call.
            val given = groups.indexOfFirst {
                it.group.id == categoryKey
            }
            if (given == -1) {
                return groups
            }
            // The stop is sent with a null id so the server assigns one; that returned id becomes
            // the local stop's remoteStopPrefId.
            val created = client.createStop(
                RemoteStopGroup.StopGroups.Stop(
                    name = item.stopName,
                    route = item.routeKey,
                    stopId = item.stopId,
                    pathId = item.pathId,
                    id = null,
                ),
                categoryKey,
            )
            // If the call returns null or a null id, the cache stays unchanged. On success, the
            // stop is added to the cached group object in place, not to a copy.
            if (created?.id != null) {
                groups[given].group.addFavorite(
                    StopInfo.create(item.copy(remoteStopPrefId = created.id), true)
                )
            }
            return groups
        }

        /**
         * Sends a payload holding only one empty group with no id. Every caller reloads
         * afterwards, because the new group's id comes from the server.
         */
        private suspend fun createRemoteGroup(stopCategory: String) {
            client.replaceStopGroups(
                RemoteStopGroup(listOf(
                    RemoteStopGroup.StopGroups(
                        name = stopCategory,
                        stops = listOf(),
                    )
                ))
            )

        }

        override suspend fun addItemsToNewGroup(
            items: List<Stop>,
            stopCategory: String,
        ): List<FavoriteEntry> {
            // A remote group is created first since ids from the server
            // are used as categoryKeys.
            val result =
                client.createStopGroup(GroupItem(stopCategory, null))

            val groupId = result?.id
            // Without a server id, no stops are sent and the cache stays unchanged.
            if (groupId == null) {
                return groups
            }
            val stopGroup = client.replaceStops(
                RemoteStopGroup.StopGroups(
                    id = groupId,
                    name = stopCategory,
                    stops = items.map {
                        RemoteStopGroup.StopGroups.Stop(
                            name = it.stopName,
                            route = it.routeKey,
                            stopId = it.stopId,
                            pathId = it.pathId,
                            id = null,
                        )
                    },
                ),
                groupId,
            )

            // The bus database and an empty SparseArray of routes are handed to toFavorites, which
            // turns the returned server stops into favorites; a null reply from replaceStops adds
            // the group with no stops.
            val db: SQLiteDatabase = BusDatabase.openBusDatabaseForUse(context)
            val infos = SparseArray<Route>()
            val groupsCopy = groups.toMutableList()

            val group = FavoriteGroup(groupId, stopCategory)
            group.replaceFavorites(stopGroup?.stops.orEmpty().toFavorites(db, infos))
            // The new group is appended to the end of the cached list.
            groupsCopy.add(FavoriteEntry(
                key = null,
                name = stopCategory,
                group = group,
            ))
            groups = groupsCopy.toList()
            return groups
        }

        override suspend fun reload(): List<FavoriteEntry> {
            // Fetches every server group, converts it through toGroupList, and then overwrites the
            // cache with the result.
            val remoteGroups = toGroupList(client.getListOfStopGroups(),
                    context)
            groups = wrapGroups(remoteGroups)
            return groups
        }

        override suspend fun removeGroups(categoryKeys: IntArray): List<FavoriteEntry> {

            // Do not allow emptying the group list.
            val removedGroups = mutableSetOf<FavoriteEntry>()
            // Collects the entries to remove by id through indexOfLast; keys without a cached
            // group are ignored.
            for (categoryKey in categoryKeys) {
                val idx = groups.indexOfLast {
                    it.group.id == categoryKey
                }
                if (idx != -1) {
                    removedGroups.add(groups[idx])
                }
            }

            if (removedGroups.isEmpty()) {
                return groups
            }
            // Example: removing every cached group resets the server to one group named label and
            // reloads, while removing B from [A,B,C] sends [A,C].
            if (groups.size == removedGroups.size) {
                createRemoteGroup(label)
                groups = reload()
            } else {
                val remaining = groups.filter {
                    !removedGroups.contains(it)
                }
                client.replaceStopGroups(
                    RemoteStopGroup(remaining.map {
                        // Only id and name are sent for the groups that are kept.
                        RemoteStopGroup.StopGroups(
                            id = it.group.id,
                            name = it.group.name,
                        )
                    })
                )
                groups = remaining
            }
            return groups
        }

        override suspend fun removeItems(items: List<Stop>, categoryKey: Int): List<FavoriteEntry> {

            // stopGroups to guide which option to choose for group to be removed.
            val groupCount = groups.size
            // fav count key for case when only item remains in a category.
            val favCount: Int = groups.lastOrNull {
                it.group.id == categoryKey
            }?.group?.count ?: return groups
            // The number of stops passed in, not the number matched, is compared with the group's
            // count. Example: a three-stop only group with three items resets to the default
            // group.
            if (groupCount == 1 && items.size == favCount) {
                createRemoteGroup(context.getString(R.string.favorites_default_group)) // replace a stop group.
                groups = reload()
                return groups
            }
            if (items.size == favCount) {
                groups = removeGroup(categoryKey)
                return groups
            }

            val groupsCopy = groups.toMutableList()
            val idx = groupsCopy.indexOfFirst {
                it.group.id == categoryKey
            }
            if (idx == -1) {
                return groups
            }

            val original = groupsCopy[idx]
            val faves = original.group.getFavorites()
            // set of indices
            val deleted = mutableSetOf<Int>()
            // Matches on remoteStopPrefId and stopId; each stop maps to its first match, and the
            // set drops repeats.
            items.forEach { stop ->
                val deletedIdx= faves.indexOfFirst { fav ->
                    fav.stop.remoteStopPrefId == stop.remoteStopPrefId && fav.stop.stopId == stop.stopId
                }
                if (deletedIdx != -1) {
                    deleted.add(deletedIdx)
                }
            }
            if (deleted.isEmpty()) {
                return groups
            }
            // Survivors keep their original order, and the server receives them in that order.
            val replaceFaves = faves.filterIndexed { index, _ ->
                !deleted.contains(index)
            }
            // The full surviving list is sent. Each stop keeps its remoteStopPrefId as id, so the server
            // keeps those stops rather than recreating them.
            client.replaceStops(
                RemoteStopGroup.StopGroups(
                    id = categoryKey,
                    name = original.group.name,
                    stops = replaceFaves.map { fav ->
                        RemoteStopGroup.StopGroups.Stop(
                            id = fav.stop.remoteStopPrefId,
                            stopId = fav.stop.stopId,
                            name = fav.stop.stopName,
                            route = fav.stop.routeKey,
                            pathId = fav.stop.pathId,
                        )
                    },
                ),
                categoryKey,
            )

            // The cached entry is swapped for a copy holding only the survivors, with its key set
            // to null.
            val replacement = FavoriteGroup(original.group.id, original.group.name)
            replacement.replaceFavorites(replaceFaves)
            val updatedLocalEntry = original.copy(
                key = null,
                group = replacement
            )
            groupsCopy[idx] = updatedLocalEntry
            groups = groupsCopy.toList()
            return groups

        }

        override suspend fun renameGroup(stopCategory: String, categoryKey: Int): List<FavoriteEntry> {
            // The rename is sent even when the id is not cached; in that case only the server
            // changes.
            client.updateStopGroupName(
                categoryKey,
                GroupItem(stopCategory, null),
            )

            val groupsCopy = groups.toMutableList()
            val target = groupsCopy.indexOfFirst { group ->
                group.group.id == categoryKey
            }
            if (target != -1) {
                // The copy keeps the id and favorites and takes the new name, so the cached
                // FavoriteGroup is not mutated.
                val copyGroup = FavoriteGroup(groups[target].group.id, stopCategory)
                val copyFaves = groups[target].group.getFavorites()
                copyGroup.replaceFavorites(copyFaves)

                groupsCopy[target] = FavoriteEntry(
                    key = null,
                    group = copyGroup,
                    name = stopCategory,
                )
                groups = groupsCopy.toList()
            }
            return groups
        }

        override suspend fun reorderGroup(categoryKeys: IntArray): List<FavoriteEntry> {
            // Each value in categoryKeys is a position in the cached list, not a group id.
            // Example: [1,0] swaps the first two groups. The server receives only ids and names,
            // in the new order.
            client.replaceStopGroups(
                RemoteStopGroup(categoryKeys.map { categoryKey ->
                        val wrapper = groups[categoryKey]
                        RemoteStopGroup.StopGroups(
                            id = wrapper.group.id,
                            name = wrapper.group.name,
                        )
                    }
                    )
            )
            // Rebuilds the cache in the same order with copied groups, and sets each entry's key
            // to null.
            groups = categoryKeys.map { categoryKey ->
                val wrapper = groups[categoryKey]
                val copyGroup = FavoriteGroup(wrapper.group.id, wrapper.group.name)
                copyGroup.replaceFavorites(wrapper.group.getFavorites())

                FavoriteEntry(
                    group = copyGroup,
                    name = wrapper.name,
                    key = null,
                )
            }
            return groups
        }

        override suspend fun reorderGroupItem(
            itemKeys: IntArray,
            categoryKey: Int
        ): List<FavoriteEntry> {
            // An unknown category returns the cache without any server call.
            val categoryKeyIndex = groups.indexOfFirst {
                it.group.id == categoryKey
            }
            if (categoryKeyIndex == -1) {
                return groups
            }
            val wrapper = groups[categoryKeyIndex]
            val faves = wrapper.group.getFavorites()
            // Each value in itemKeys is a position in the cached favorites and must be within
            // range. Example: [2,0,1] moves the third stop to the front.
            val stops = itemKeys.map {
                faves[it].stop
            }
            // The server receives the reordered stops with their remoteStopPrefId, so existing stops are
            // reordered rather than recreated.
            client.replaceStops(
                RemoteStopGroup.StopGroups(
                    id = categoryKey,
                    name = wrapper.group.name,
                    stops = stops.map {
                        RemoteStopGroup.StopGroups.Stop(
                            name = it.stopName,
                            route = it.routeKey,
                            stopId = it.stopId,
                            pathId = it.pathId,
                            id = it.remoteStopPrefId,
                        )
                    },
                ),
                categoryKey,
            )

            // The cached entry is rebuilt with a new FavoriteGroup holding the favorites in the
            // new order, leaving the old group object untouched.
            val favsCopy = groups.toMutableList()
            // itemKeys hold indices over the order shown only.
            favsCopy[categoryKeyIndex] = FavoriteEntry(
                key = null,
                group = FavoriteGroup(wrapper.group.id, wrapper.group.name).also { g ->
                    g.replaceFavorites(itemKeys.map { faves[it] })
                },
                name = wrapper.name,
            )
            groups = favsCopy.toList()
            return groups

        }
    }

}
