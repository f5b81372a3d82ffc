/*
 * Turns a list of trees into the rows and totals of the collection page and publishes them through
 * LiveData. Trees are reduced to one per badge id and ordered by descending degree. Each row gets
 * its collected count, a reversed index and a flag that is true when the badge store lacks that
 * tree. load must run first, because collectTree only rebuilds the rows of data that already
 * exists.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.badge.BadgeStore
import app.badge.SharedBadgeStore
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import app.tree.Tree

/**
 * View model for Collection page. Exposes a List of [CollectionTree] it converts from a list of
 * [Tree].
 */
class CollectionViewModel(
    private val trees: List<Tree>,
    private val repo: BadgeStore = SharedBadgeStore(),
) : ViewModel() {
    data class CollectionData(
        val collectionTreeList: List<CollectionTree>,
        val totalTreePlantAmount: Int,
        val collectedAmount: Int,
    )

    /**
     * Only the view model writes this value. Observers see the read-only data.
     */
    private val _data = MutableLiveData<CollectionData>()
    val data: LiveData<CollectionData> = _data

    fun load() {
        _data.value = CollectionData(
            collectionTreeList = convertTreeList(),
            totalTreePlantAmount = countCollectedTrees(),
            collectedAmount = countCollectedSpecies()
        )
    }

    private fun convertTreeList(): List<CollectionTree> {
        val uniqueTreeList = getDistinctTrees()
        val count = uniqueTreeList.count()
        // The indexes run down from the row count, so the highest-degree tree gets the largest
        // number and the last gets 1. With 3 distinct trees the indexes are 3, 2, 1.
        return uniqueTreeList.mapIndexed { index, tree ->
            CollectionTree(
                countCollected(tree.badge?.id, trees),
                tree,
                count - index,
                repo.hasBadge(tree).not()
            )
        }
    }

    /**
     * A null id matches every tree whose badge or badge id is null.
     */
    private fun countCollected(collectionId: Int?, trees: List<Tree>): Int {
        return trees.filter { tree ->
            tree.badge?.id == collectionId
        }.count { it.isMaxed }
    }

    private fun getDistinctTrees(): List<Tree> {
        val checkDistinctBadgeSet = HashSet<Int?>()
        // HashSet.add returns false for an id it already holds, so only the first tree per badge
        // id is kept. All trees with a null id count as one.
        return trees.filter { tree ->
            checkDistinctBadgeSet.add(tree.badge?.id)
        }.sortedByDescending { it.degree }
    }

    fun countCollectedTrees(): Int {
        return trees.count { it.isMaxed }
    }

    /**
     * A missing badge id counts as 0. Maxed trees with ids 1, 1, 2 and null give {1, 2, 0}, which
     * is 3.
     */
    fun countCollectedSpecies(): Int {
        return trees.filter { it.isMaxed }
            .map { it.badge?.id ?: 0 }
            .toSet().size
    }

    fun collectTree(index: Int) {
        val id = index.toString()
        repo.addBadge(id)
        // Only the rows are rebuilt and the totals are kept. If load has not run, the value is
        // null and stays null.
        _data.value = _data.value?.copy(
            collectionTreeList = convertTreeList()
        )
    }

    class CollectionViewModelFactory(private val trees: List<Tree>) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CollectionViewModel(trees) as T
        }
    }
}
