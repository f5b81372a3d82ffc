/*
 * Group row that fills the shared item layout's stub with a single-text layout and shows the group
 * name, alongside the checkbox and background state set by the base class.
 */
package favorites.edit

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import app.resources2.LayoutIds
import app.resources2.ViewIds

internal class SingleTextViewHolder(
    parent: ViewGroup,
    itemTouchHelper: ItemTouchHelper,
    onItemSelected: (Int) -> Unit,
) : SelectableViewHolder(parent, itemTouchHelper, onItemSelected) {
    private val textView: TextView

    init {
        // A ViewStub inflates only once, so this happens in init, which runs after the base class
        // has inflated itemView.
        val stub: ViewStub = itemView.findViewById<ViewStub>(ViewIds.textStub)!!
        stub.layoutResource = LayoutIds.itemFavoritesEditGroup
        val view: View = stub.inflate()
        textView = view.findViewById<TextView>(ViewIds.textView)!!
    }

    /**
     * Sets the shared state first, then the name.
     */
    fun bind(item: FavoritesEditAdapter.FavoriteGroupEditItem, checked: Boolean, selected: Boolean) {
        super.bindState(checked, selected)
        textView.text = item.name
    }

}
