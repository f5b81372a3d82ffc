/*
 * Declares the analytics hooks the pass-by screen reports action clicks, sorting, screen views and
 * stop adds through.
 */
package passby

import app.bus.dialog.ActionSheetFragment

interface PassByListener {
    val actionHandler: ActionSheetFragment.ActionClickListener

    fun trackSortClick()
    fun trackScreenView()
    fun trackAddStops(addAll: Boolean)
}
