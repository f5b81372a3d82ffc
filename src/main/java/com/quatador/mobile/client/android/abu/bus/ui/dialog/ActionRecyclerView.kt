package com.quatador.mobile.client.android.abu.bus.ui.dialog

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import app.bus.R.styleable as Styleables

/**
 * A [RecyclerView] whose height is limited by a max height styleable attribute.
 */
class ActionRecyclerView : RecyclerView {

    // the maximum height of the view. -1 for no limit
    private var maxHeight = -1

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * If the attribute is absent, maxHeight keeps -1 and onMeasure uses the parent's spec
     * unchanged.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // load attribute values
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, Styleables.MaxHeightRecyclerView, 0, 0)
        // index 0 holds the max height attribute
        maxHeight = typedArray.getDimensionPixelSize(
            0,
            maxHeight
        )
        // don't forget to call this to release the cache of the typedArray
        try {
            typedArray.recycle()
        } catch (e: Exception) {
            // safe to ignore
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A set limit replaces the parent's height spec instead of combining with it, so the list
        // can shrink to its content but never grows past maxHeight.
        if (maxHeight != -1) {
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    maxHeight,
                    MeasureSpec.AT_MOST
                )
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
