/*
 * Shows one collection tree in a row and reports clicks on it. A collected tree (count above zero)
 * shows its badge icon, name and formatted count. An uncollected tree shows a placeholder image
 * and its two-digit index. Because rows are recycled, each branch of bind sets every text and
 * image so that nothing from an earlier tree stays visible. Clicks use the tree stored by the last
 * bind.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.util3.loadUrlInto

class CollectionViewHolder(
    itemView: View,
    private val clickListener: OnTreeClickListener?
) :
    RecyclerView.ViewHolder(itemView) {
    interface OnTreeClickListener {
        fun onTreeClick(tree: CollectionTree)
    }

    private val imageView: ImageView = itemView.findViewById(ViewIds.treeImageView)
    private val indexText: TextView = itemView.findViewById(ViewIds.treeIndexText)
    private val nameText: TextView = itemView.findViewById(ViewIds.treeNameText)
    private val newBadge: TextView = itemView.findViewById(ViewIds.newBadgeText)
    private val countText: TextView = itemView.findViewById(ViewIds.treeCountText)

    private lateinit var tree: CollectionTree

    init {
        // Only trees with a positive index and a positive count reach the listener, so uncollected
        // rows ignore taps. A null listener drops the click.
        itemView.setOnClickListener {
            this@CollectionViewHolder.tree.let { tree ->
                if (tree.treeIndex > 0 && tree.treeCount > 0)
                    clickListener?.onTreeClick(tree)
            }
        }
    }

    private fun setTexts(name: String, count: String) {
        nameText.text = name
        countText.text = count
    }

    fun bind(newData: CollectionTree?) {
        // A null tree leaves the row showing whatever it was bound to before.
        if (newData == null) return
        this.tree = newData
        val treeCount = tree.treeCount

        // mapOf keeps insertion order, so the first entry whose value is true supplies the
        // visibility. GONE always matches as the fallback. A new tree with count 3 gets VISIBLE,
        // and with count 0 it gets GONE.
        mapOf(
            Pair(View.VISIBLE, tree.shouldDisplayNewBadge && treeCount > 0),
            Pair(View.GONE, true)
        ).firstNotNullOf { entry ->
            entry.takeIf { entry.value }?.key
        }.run {
            newBadge.visibility = this
        }

        if (treeCount > 0) {
            val bitmapIcon = tree.tree.badge?.iconUrl.orEmpty()
            imageView.loadUrlInto(bitmapIcon)
            setTexts(
                name = tree.tree.name.orEmpty(),
                count = itemView.context.getString(
                    ResourceIds2.treeCountFormat,
                    treeCount,
                )
            )
            indexText.text = ""
        } else {
            imageView.setImageResource(ResourceIds.treePlaceholder)
            setTexts(name = "", count = "")
            // For example, index 7 shows as "07".
            indexText.text = String.format("%02d", tree.treeIndex)
        }
    }
}
