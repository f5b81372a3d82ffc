/*
 * Lays out a frame in which every visible child fills the whole frame, except the bus id view.
 * That view sits just left of the stop name view, with its bottom at the vertical centre. The
 * measured height is that of the tallest child other than the bus id, so the bus id view does not
 * add to the height.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.quatador.mobile.client.android.transit.bus.ui.view.BusIdView
import app.resources2.ViewIds

class StopLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    override fun onLayout(isChanged: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = r - l
        val bottom = b - t

        // When the bus id child is visible, a view with this id must exist, because its left edge
        // anchors the bus id.
        val stopNameLayout = findViewById<View>(ViewIds.stopNameLayout)

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                if (child.id != ViewIds.busId) {
                    child.layout(0, 0, right, bottom)
                } else {
                    // place the bus id to the left of the stop name, bottom-aligned to the vertical center
                    var cl = stopNameLayout.left - child.measuredWidth
                    // Uses half the height as the bottom edge. With a 100px height the bus id ends
                    // at y = 50.
                    var top = bottom / 2
                    // Subtracting the end margin keeps a gap between the bus id and the stop name.
                    cl -= (child.layoutParams as? FrameLayout.LayoutParams)?.marginEnd ?: 0

                    // If the BusIdView has children, the bottom moves down by the height of its
                    // last child. With a 20px last child the bottom goes from 50 to 70, so that
                    // child sits below the centre line.
                    if ((child as? BusIdView)?.let { it.childCount } ?: 0 > 0) {
                        top += (child as BusIdView).getChildAt(child.childCount - 1).measuredHeight
                    }
                    child.layout(cl, top - child.measuredHeight, cl + child.measuredWidth, top)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Starts from the current width, which is 0 before the first layout; resolveSizeAndState
        // returns the spec size for an exact spec and caps the value at an at-most spec.
        var measuredWidth = width
        var measuredHeight = 0
        var childState = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            measureChildWithMargins(
                child, widthMeasureSpec, 0, heightMeasureSpec, 0
            )
            childState = View.combineMeasuredStates(childState, child.measuredState)

            // The bus id is measured but left out of the height, so it can overflow the frame.
            if (child.id != ViewIds.busId) {
                measuredHeight = measuredHeight.coerceAtLeast(child.measuredHeight)
            }
        }
        measuredWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, childState)
        measuredHeight = resolveSizeAndState(
            measuredHeight, heightMeasureSpec, childState shl View.MEASURED_HEIGHT_STATE_SHIFT
        )
        setMeasuredDimension(measuredWidth, measuredHeight)
    }
}
