package com.quatador.mobile.client.android.abu.bus.model.loyalty

import app.tree.Tree

/**
 * One species on the illustrated book page: how many of it were fully grown, the tree shown, its
 * number in the book and whether its badge is still new to the user.
 */
data class CollectionTree(
    val treeCount: Int,
    val tree: Tree,
    val treeIndex: Int,
    val shouldDisplayNewBadge: Boolean,
)
