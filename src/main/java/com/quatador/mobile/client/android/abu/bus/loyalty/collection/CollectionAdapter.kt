/*
 * Feeds a list of collection trees to a RecyclerView. Each row inflates the tree item layout into
 * a view holder that shares the one click listener, and binding hands the tree at that position to
 * its holder. The list can be replaced later, and then every row is redrawn.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import app.resources2.LayoutIds

class CollectionAdapter(
    collectionList: List<CollectionTree>,
    private val clickListener: CollectionViewHolder.OnTreeClickListener
) : RecyclerView.Adapter<CollectionViewHolder>() {

    private var collectionList: List<CollectionTree>

    init {
        this.collectionList = collectionList
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CollectionViewHolder = CollectionViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.collectionTreeItem,
            parent,
            false
        ),
        clickListener
    )

    override fun onBindViewHolder(
        viewHolder: CollectionViewHolder,
        position: Int
    ) {
        collectionList[position].run {
            viewHolder.bind(this)
        }
    }

    override fun getItemCount(): Int = collectionList.size

    fun updateCollection(collection: List<CollectionTree>) {
        collectionList = collection
        // Every row is redrawn because the new list is not compared with the old one, so no
        // narrower change notice can be sent.
        notifyDataSetChanged()
    }
}
