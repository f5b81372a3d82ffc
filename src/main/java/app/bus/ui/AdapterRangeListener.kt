/*
 * Receives notice that a run of adapter positions was inserted or removed.
 */
package app.bus.ui

interface AdapterRangeListener {
    fun onItemRangeInserted(positionStart: Int, itemCount: Int)
    fun onItemRangeRemoved(positionStart: Int, itemCount: Int)
}
