/*
 * Places a stop name and a row of transfer icons side by side. It switches the name between
 * wrap-content and a weight of 1, depending on whether the name plus the icons fit the view's
 * width. That width is taken once, on the first global layout pass, after which the listener
 * removes itself. updateTransferInfo reuses, adds or removes ImageViews to match the transfer
 * items and loads their logos, and both it and setStopName then recompute the widths. Recomputing
 * does nothing until the width is known, and onGlobalLayout runs it once if no earlier call
 * already has.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import app.model.Stop
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.settings.ItemCache
import app.resources3.dpToPx
import app.util3.loadUrlInto

/**
 * custom layout pack bus stop name and its transfer item while making sure the stop name text won't ellipsize
 * if it can be shown on one line without overlapping with transfer item
 */
class BusStopNameLayout : LinearLayout, ViewTreeObserver.OnGlobalLayoutListener {

    lateinit var transferInfoLayout: LinearLayout
    lateinit var stopNameTextView: TextView

    /**
     * Set only in the first onGlobalLayout call, because the listener is removed there, so later
     * size changes are not picked up.
     */
    private var measuredWidth = 0
    /**
     * Becomes true once any recompute runs with a nonzero width, which stops onGlobalLayout from
     * repeating that work.
     */
    private var widthMeasured = false
    private var iconSize: Int = 0

    private fun updateTransferLayoutWidths() {
        val width = measuredWidth

        // The width is zero before the first layout, so calls made before then change nothing.
        if (width == 0) {
            return
        }
        widthMeasured = true

        val margin = dpToPx(8)
        val p = stopNameTextView.paint
        // Estimates the width as the text width plus one iconSize per icon, leaving out the 3dp
        // icon margins. For example, with a 100px name and 3 icons of 42px (14dp at density 3), w
        // is 226; adding 3 × 24px gives 298, which is not above a 300px width, so it counts as
        // fitting.
        val w =
            p.measureText(stopNameTextView.text?.toString() ?: "") + transferInfoLayout.childCount * iconSize

        //not enough room: the stop name takes the remaining width
        if (w + margin + margin + margin > width) {
            (stopNameTextView.layoutParams as? LinearLayout.LayoutParams)?.let {
                // A zero width with weight 1 makes the name take only the space the icons leave,
                // while the icons keep their natural width.
                it.width = 0
                it.weight = 1f
            }
            (transferInfoLayout.layoutParams as? LinearLayout.LayoutParams)?.width =
                ViewGroup.LayoutParams.WRAP_CONTENT
        }
        //enough room: stop name and transfer info both wrap their content
        else {
            (stopNameTextView.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                it.weight = 0f
            }
            (transferInfoLayout.layoutParams as? LinearLayout.LayoutParams)?.width =
                ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The params were changed in place, so a new layout pass applies them.
        requestLayout()
    }

    fun updateTransferInfo(stop: Stop) {
        when {
            // An empty or null transfer string clears the icons, and visibility is left as it was.
            TextUtils.isEmpty(stop.transferInfo) -> transferInfoLayout.removeAllViews()
            context == null -> {
                //do nothing
            }

            else -> {
                // A null item list also clears the icons.
                val list = ItemCache.getItemsByIds(stop.transferInfo, context)
                if (list == null) {
                    transferInfoLayout.removeAllViews()
                } else {
                    val displayMetrics = context.resources.displayMetrics

                    // One params object is shared by all icons: an iconSize square with a 3dp end
                    // margin.
                    val layoutParams = LayoutParams(iconSize, iconSize)
                    layoutParams.marginEnd = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3f, displayMetrics
                    ).toInt()

                    transferInfoLayout.visibility = VISIBLE

                    val topMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3f, displayMetrics
                    ).toInt()
                    transferInfoLayout.layoutParams?.let {
                        if (it is LinearLayout.LayoutParams) {
                            // Only the bottom margin is set, to zero; the other margins are kept.
                            it.setMargins(
                                it.leftMargin, it.topMargin, it.rightMargin, 0
                            )
                        }
                    }
                    //Remove extra views
                    val currentChildCount = transferInfoLayout.childCount
                    // Surplus views are removed from the end, so the views that remain are reused
                    // in their order.
                    if (currentChildCount > list.size) {
                        for (i in 1..currentChildCount - list.size) {
                            transferInfoLayout.removeViewAt(transferInfoLayout.childCount - 1)
                        }
                    }
                    //Create new views
                    else if (list.size > currentChildCount) {
                        for (i in 1..list.size - currentChildCount) {
                            val imageView = AppCompatImageView(context)
                            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            imageView.layoutParams = layoutParams
                            transferInfoLayout.addView(imageView)
                        }
                    }
                    // Each child i gets item i and the stop as tags, then loads that item's logo.
                    for (i in list.indices) {
                        val child = transferInfoLayout.getChildAt(i) as ImageView
                        child.setTag(ViewIds.tagBusInfo, list[i])
                        child.setTag(ViewIds.tagStop, stop)
                        child.scaleType = ImageView.ScaleType.CENTER_CROP
                        child.layoutParams = layoutParams
                        child.loadUrlInto(list[i].logoUrl)
                    }
                }
            }
        }

        // Runs in every branch, including when the context is null.
        updateTransferLayoutWidths()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    )

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflates into this layout itself; the name view is looked up under the first child, and
        // the transfer row anywhere in the tree.
        LayoutInflater.from(context).inflate(LayoutIds.busStopName, this)

        stopNameTextView = getChildAt(0).findViewById(ViewIds.stopName)
        transferInfoLayout = findViewById(ViewIds.transferInfo)
        orientation = HORIZONTAL

        viewTreeObserver.addOnGlobalLayoutListener(this)

        // iconSize stays 0 until this runs, so updateTransferInfo needs inflation to finish first
        // or its icons have zero size.
        iconSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Works as a one-shot: the listener is removed on its first call.
     */
    override fun onGlobalLayout() {
        viewTreeObserver.removeOnGlobalLayoutListener(this)

        measuredWidth = width
        if (!widthMeasured) {
            updateTransferLayoutWidths()
        }
    }

    /**
     * The name width has changed, so the fit is checked again.
     */
    fun setStopName(stopName: String) {
        stopNameTextView.text = stopName

        updateTransferLayoutWidths()
    }

    fun setTextBold(bold: Boolean) {
        stopNameTextView.run {
            if (bold) {
                setTypeface(null, Typeface.BOLD)
            } else {
                setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    fun setTextColor(@ColorInt textColor: Int) {
        stopNameTextView.setTextColor(textColor)
    }
}
