/*
 * Shows a vertical list of stops and turns row clicks into calls on the hosting context, when that
 * context implements StopListener. Its adapter is a ConcatAdapter with a StopAdapter, built with
 * this view as its listener, ahead of a placeholder adapter. Each StopViewHolder reports a click
 * as onItemRangeInserted and a long click as onItemRangeRemoved, passing the row position and the
 * clicked view id. This view then toggles the row's bus bubble or forwards the event to
 * StopListener. A gesture detector in dispatchTouchEvent catches taps on a row's bus id view
 * before normal touch handling runs.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bus.ui.AdapterRangeListener
import app.model.Stop
import app.resources2.ViewIds
import app.bus.stop2.StopAdapter
import app.bus.stop2.StopPlaceholderAdapter
import app.bus.stop2.StopViewModel

/**
 * A selectedPosition of -1 means no selection. group is passed back unchanged in the stop click
 * and long click callbacks.
 */
class StopRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private var selectedPosition: Int = -1,
    val group: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), AdapterRangeListener {

    companion object {}

    private val gestureDetector: GestureDetectorCompat

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // With clipping off, row content can draw outside its own row's bounds.
        clipChildren = false
        clipToPadding = false

        layoutManager = LinearLayoutManager(context)
        adapter = ConcatAdapter(StopAdapter(this), StopPlaceholderAdapter())

        // Clicks the visible bus id view under a single tap, checking rows from the last visible one up
        val tapListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(ev: MotionEvent): Boolean {
                val lm =
                    layoutManager as? LinearLayoutManager ?: return false
                val startIdx = lm.findFirstVisibleItemPosition()
                val endIdx = lm.findLastVisibleItemPosition()
                val viewRect = Rect()
                for (selectIdx in endIdx downTo startIdx) {
                    val stopVH =
                        findViewHolderForAdapterPosition(selectIdx) as? StopViewHolder
                            ?: continue
                    val bv =
                        stopVH.itemView.findViewById<View>(ViewIds.busId)
                    if (bv.getGlobalVisibleRect(viewRect) &&
                        viewRect.contains(ev.rawX.toInt(), ev.rawY.toInt()) &&
                        bv.visibility == VISIBLE
                    ) {
                        bv.callOnClick()
                        return true
                    }
                }
                return false
            }
        }
        gestureDetector = GestureDetectorCompat(context, tapListener)

        // With no item animator, the payload change sent when the bubble is toggled redraws the
        // row in place without an animation.
        itemAnimator = null
    }

    val stopAdapter: StopAdapter?
        get() {
            // Assumes the adapter is still the ConcatAdapter set in init. The cast is unchecked,
            // so a replaced or cleared adapter throws, while a ConcatAdapter without a StopAdapter
            // gives null.
            return (adapter as ConcatAdapter).adapters.find { it is StopAdapter } as? StopAdapter
        }

    val hasStopAdapter: Boolean
        get() = stopAdapter != null

    fun getHasSelectedPosition(): Boolean {
        return selectedPosition != -1
    }

    fun setSelectedPosition(pos: Int) {
        selectedPosition = pos
        // Only positions 0 to itemCount - 1 mark a stop. With 5 items, 0 or 3 is marked, while -1 or
        // 5 only update the field.
        if (adapter?.itemCount ?: 0 > 0 && selectedPosition >= 0 && selectedPosition < (adapter?.itemCount ?: 0)) {
            // Only sets the flag to true: earlier selections are not cleared here and the row is
            // not redrawn, so the highlight appears when the holder next binds that row.
            stopAdapter?.getStop(selectedPosition)?.selected = true
        }
    }

    val nearByStop: Stop?
        get() {
            val adapter = stopAdapter ?: return null
            // Returns the stop of the first row flagged as the current position, or null if no row
            // is.
            return adapter.stops.firstOrNull { t -> t.currentPosition }?.stopEstimation?.stop
        }

    /**
     * Called by StopViewHolder on a click, with target being the id of the clicked view. position
     * is checked against the ConcatAdapter's total count. The bus id view reports the row's buses,
     * the bus marker toggles the bubble, and any other view counts as a stop click.
     */
    override fun onItemRangeInserted(position: Int, target: Int) {
        if (adapter != null && position < adapter!!.itemCount) {
            if (target == ViewIds.busId) {
                val stopAdapter = stopAdapter ?: return
                val stopViewModel = stopAdapter.getStop(position)
                val routeName = stopViewModel.stopEstimation.stop.routeName
                val busIds = ArrayList<String>()
                for (bus in stopViewModel.stopEstimation.buses) {
                    busIds.add(bus.busId)
                }

                // A stop with no buses sends nothing, and nothing is sent either when the context
                // does not implement StopListener.
                if (busIds.isNotEmpty()) {
                    (context as? StopListener)?.onShowBuses(routeName, busIds)
                }
            } else if (target == ViewIds.stopBus) {
                val stopAdapter = stopAdapter ?: return
                // Flips displayBubble and sends the new value as the payload of the change notice.
                val isDisplayBubble = !stopAdapter.getStop(position).displayBubble
                stopAdapter.getStop(position).displayBubble = isDisplayBubble
                adapter?.notifyItemChanged(position, isDisplayBubble)
            } else {
                getStopAt(position)?.let {
                    (context as? StopListener)?.onStopClick(group, it)
                }
            }
        }
    }

    /**
     * Reached from a long click on a row. The view id is not used.
     */
    override fun onItemRangeRemoved(position: Int, viewId: Int) {
        if (adapter != null && position < adapter!!.itemCount) {
            getStopAt(position)?.let {
                (context as? StopListener)?.onStopLongClick(group, it)
            }
        }
    }

    private fun getStopAt(position: Int): Stop? = stopAdapter?.getStop(position)?.stopEstimation?.stop

    /**
     * Returns null when there is no StopAdapter, otherwise the adapter's result.
     */
    fun updateNearestStop(location: Location): Pair<Int, StopViewModel>? {
        return stopAdapter?.updateNearestStop(location)
    }

    override fun dispatchTouchEvent(e: MotionEvent?): Boolean {
        // On the up event, the detector returns true only when the tap handler has clicked a bus
        // id view. The event is then not passed to super, so the rows never receive that touch and
        // their own click handling does not also run.
        return if (e != null && gestureDetector.onTouchEvent(e)) {
            true
        } else super.dispatchTouchEvent(e)
    }

    interface StopListener {
        fun onStopClick(group: Int, stop: Stop)
        fun onStopLongClick(group: Int, stop: Stop)
        fun onShowBuses(routeName: String, busIds: List<String>)
    }
}
