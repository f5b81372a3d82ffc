/*
 * Keeps collected badge ids as one string set in AppPreferences; hasBadge reads the set and
 * addBadge writes it back whole.
 */
package app.badge

import app.estimation.AppPreferences
import app.tree.Tree

/**
 * 透過 [AppPreferences] 儲存已收集徽章集合的實作。
 */
class SharedBadgeStore : BadgeStore {

    override fun hasBadge(tree: Tree): Boolean {
        // A tree without a badge, or a missing set, reports false, and ids are compared as
        // strings.
        val id = tree.badge?.id ?: return false
        val collectionTreeSet: Set<String>? = AppPreferences.plantTreeCollectionTreeSet
        return collectionTreeSet?.contains(id.toString()) == true
    }

    override fun addBadge(badgeId: String) {
        // The id is added to a copy of the set, so adding an id that is already there leaves the
        // stored set unchanged.
        val collectionTreeSet = AppPreferences.plantTreeCollectionTreeSet.toMutableSet()
        collectionTreeSet.add(badgeId)
        AppPreferences.plantTreeCollectionTreeSet = collectionTreeSet
    }
}
