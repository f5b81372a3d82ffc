/*
 * Inflates favorites_edit with a LinearLayout root and looks up each child view once, at
 * construction. Every lookup except loadingView is asserted with !!, so a missing id throws
 * NullPointerException on inflate. loadingView is null when the layout has no view with that id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.quatador.mobile.client.android.abu.bus.R

/** View binding of res/layout/favorites_edit.xml. */
class FavoritesEditBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById<Toolbar>(R.id.toolbar)!!
    val doneButton: Button = root.findViewById<Button>(R.id.done_button)!!
    val cbxFavoritesEditSelectAll: CheckBox = root.findViewById<CheckBox>(R.id.cbx_favorites_edit_select_all)!!
    val deleteButton: Button = root.findViewById<Button>(R.id.delete_button)!!
    val recyclerView: RecyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)!!
    val loadingView: View? = root.findViewById<View>(R.id.loading_view)
    val countText: TextView = root.findViewById<TextView>(R.id.count_text)!!
    val tvFavoritesEditName: TextView = root.findViewById<TextView>(R.id.tv_favorites_edit_name)!!
    val snackbarAnchor: View = root.findViewById<View>(R.id.snackbar_anchor)!!

    companion object {
        /**
         * With attachToParent true, LayoutInflater returns the parent instead of the inflated
         * root, so the cast then requires the parent to be a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FavoritesEditBinding =
            FavoritesEditBinding(inflater.inflate(R.layout.favorites_edit, parent, attachToParent) as LinearLayout)
    }
}
