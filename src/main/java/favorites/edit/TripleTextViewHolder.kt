/*
 * Stop row that fills the shared item layout's stub with a three-text layout. It shows the stop's
 * routeName, pathName and stopName, alongside the checkbox and background state set by the base
 * class.
 */
package favorites.edit

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import app.resources2.LayoutIds
import app.resources2.ViewIds

internal class TripleTextViewHolder(
    parent: ViewGroup,
    itemTouchHelper: ItemTouchHelper,
    onItemSelected: (Int) -> Unit,
) : SelectableViewHolder(parent, itemTouchHelper, onItemSelected) {
    private val primaryText: TextView
    private val secondaryText: TextView
    private val tertiaryText: TextView
    init{
        // The stub is inflated once in init, after the base class has inflated itemView; a missing
        // view id fails here through !!.
        val stub: ViewStub = itemView.findViewById<ViewStub>(ViewIds.textStub)!!
        stub.layoutResource = LayoutIds.itemFavoritesEditStop
        val view: View = stub.inflate()
        primaryText = view.findViewById<TextView>(ViewIds.primaryText)!!
        secondaryText = view.findViewById<TextView>(ViewIds.secondaryText)!!
        tertiaryText = view.findViewById<TextView>(ViewIds.tertiaryText)!!
    }


    /**
     * Each bind overwrites all three texts, so a recycled holder shows no leftover text, then
     * requests a new layout after the text changes.
     */
    fun bind(item: FavoritesEditAdapter.FavoriteStopEditItem, checked: Boolean, selected: Boolean) {
        super.bindState(checked, selected)
        primaryText.text = item.stop.routeName
        secondaryText.text = item.stop.pathName
        tertiaryText.text = item.stop.stopName
        primaryText.requestLayout()
    }
}
