/*
 * Styles the rows of the draggable route list. The base adapter creates each holder, and this
 * class then widens its side padding to 16dp. It also sets the title to 18sp in the given color
 * and typeface and the subtitle to 16sp. Each row's text comes from the item at that position.
 */
package com.quatador.mobile.client.android.abu.bus.search.favorite.sort

import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import androidx.core.view.updatePadding
import app.garladex.ui.RouteItem as DetailOverflowItem
import app.garladex.ui.DraggableListAdapter
import app.garladex.ui.DraggableViewHolder
import app.resources3.dpToPxInt

class RouteSortAdapter(
    routes: List<DetailOverflowItem>,
    private val textColor: Int,
    private val typeface: Typeface?
) : DraggableListAdapter<DetailOverflowItem>(routes) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraggableViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        holder.itemView.updatePadding(left = dpToPxInt(16), right = dpToPxInt(16))
        holder.titleView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(textColor)
            // A null typeface keeps whatever font the base holder already set.
            this@RouteSortAdapter.typeface?.let { setTypeface(it) }
        }
        holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        return holder
    }

    override fun getTitle(position: Int): String {
        return getItem(position).title
    }

    override fun getSubtitle(position: Int): String {
        return getItem(position).subtitle
    }
}
