/*
 * Draws a horizontal bar whose coloured part shrinks toward the right edge as `percentage`
 * changes. Setting `percentage` schedules a redraw, and `onDraw` then paints a gray background
 * with a green or red segment over it, using colours looked up once when the view is built.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import kotlin.math.abs
import nexti.android.bustaipei.R

/**
 * A view that invalidates itself when its percentage is updated
 */
class CountDownView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int)
    : View(context, attributeSet, defStyleAttr) {

    constructor(context: Context): this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?): this(context, attributeSet, 0)

    /**
     * The colour resources are resolved a single time, at construction.
     */
    @ColorInt
    private val colorRed = ContextCompat.getColor(context, R.color.red)
    @ColorInt
    private val colorGreen = ContextCompat.getColor(context, R.color.green)
    @ColorInt
    private val colorGray = ContextCompat.getColor(context, R.color.gray)

    private val paint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
    }

    @field:FloatRange(from = 0.0, to = 1.0)
    var percentage: Float = 1F
        set(@FloatRange(from = -1.0, to = 1.0) value) {
            field = value
            // The redraw is deferred to the next animation frame instead of drawing immediately.
            ViewCompat.postInvalidateOnAnimation(this)
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The gray fill covers the whole view, so anything left of the coloured segment stays
        // gray.
        paint.color = colorGray
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        if (percentage >= 0) {
            paint.color = colorGreen
            // The green segment runs from percentage × width to the right edge. With width 200 and
            // percentage 0.25, it covers 50 to 200.
            canvas.drawRect(percentage * width, 0f, width.toFloat(), height.toFloat(), paint)
        } else {
            paint.color = colorRed
            // A negative value is drawn as a red segment of width |percentage| × width at the
            // right edge. With width 200 and percentage −0.25, it covers 150 to 200.
            canvas.drawRect((1 - abs(percentage)) * width, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }
}
