/*
 * Reports whether the adapter's selected row lies outside the range a LinearLayoutManager
 * currently shows, returning null when there is no adapter or no selection.
 */
package app.bus.stop2

import androidx.recyclerview.widget.LinearLayoutManager
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView

object VisibleStopChecker {
    fun isSelectedStopVisible(recyclerView: StopRecyclerView): Boolean? {
        return checkSelectedStopVisible(recyclerView)
    }

    private fun checkSelectedStopVisible(recyclerView: StopRecyclerView): Boolean? {
        val adapter = recyclerView.stopAdapter ?: return null

        val selectedPosition = adapter.selectedLocation ?: return null

        val manager = recyclerView.layoutManager
        val layoutManager = if (manager is LinearLayoutManager) manager else null
        // Any other layout manager gives false, the same result as an on-screen row.
        if (layoutManager == null) return false

        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()

        val position = selectedPosition.first!!
        // True means off screen: with rows 4..9 visible, position 12 gives true and position 6
        // gives false.
        return position < first || position > last
    }
}
