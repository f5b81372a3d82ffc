/*
 * Shows a hue and saturation wheel with a crosshair at the current colour and reports touched
 * colours to a listener. onSizeChanged sizes a padded square area and a coarse grid of
 * pixelStep-sized cells, then renderWheel fills the grid and scales it into the bitmap. Hue
 * follows the angle around the centre and saturation the distance from it. One hsv array is
 * shared: touches overwrite its hue and saturation, setColor overwrites all of it, and onDraw
 * reads it to place the crosshair.
 */
package com.quatador.mobile.client.android.abu.bus.settings.colors.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class HSVColorWheel: View {

    constructor(context: Context): super(context)
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle:Int): super(context, attributeSet, defStyle)

    private var wheelRect: Rect? = null
    private var bitmap: Bitmap? = null
    var listener: ColorActivity.ColorChangeListener? = null

    /**
     * Pixel radius of the touchable disc; center is the unscaled half-size, and radius is cut to
     * RING_PROPORTION so saturation tops out at the opaque edge.
     */
    private var radius = 0f
    private var center = 0f

    private var columns = 0
    private var rows = 0

    /**
     * These three are in grid cells, not pixels.
     */
    private var innerRadius = 0f
    private var outerRadius = 0f
    private var ringWidth = 0f

    private var hsv = floatArrayOf(0.0f, 0.0f, 1.0f)

    // render the wheel not by pixel but by slightly bigger chunks to gain performance.
    private val pixelStep = (2.0f * context.resources.displayMetrics.density).toInt()
    private val paint = Paint()
    private val indicatorSize = (10 * context.resources.displayMetrics.density).toInt()
    private val padding = indicatorSize/2 // required otherwise the indicator will be cut off on the edges.
    private var pixels = IntArray(0)
    private var wheelPixels = IntArray(0)
    private val indicator = Point()

    companion object {
        const val RING_PROPORTION = 0.97f // fully opaque part of the radius; the rest fades out.
    }

    init {
        paint.strokeWidth = context.resources.displayMetrics.density * 2
    }

    /**
     * Writes hue and saturation for a point in wheel-area coordinates into tempHSVArray, keeping
     * its value, and returns that colour; saturation is clamped to 0..1, so points outside the
     * wheel give edge colours.
     */
    private fun colorAt(x: Int, y: Int, tempHSVArray: FloatArray): Int {
        val deltaX = x - center.toInt()
        val deltaY = y - center.toInt()
        val distance = sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())
        // Shifts atan2's -180..180 degrees to 0..360, so a point straight right of centre gets hue
        // 180; onDraw undoes this half-turn.
        tempHSVArray[0] = (atan2(deltaY.toDouble(), deltaX.toDouble()) / Math.PI * 180).toFloat() + 180
        tempHSVArray[1] = max(0.0f, min(1.0f, (distance / radius).toFloat()))
        return Color.HSVToColor(tempHSVArray)
    }

    fun renderWheel(wheelRect: Rect) {
        val width = wheelRect.width()
        val height = wheelRect.height()

        val buffer = floatArrayOf(0.0f, 0.0f, 1.0f)

        // cy is incremented at the start of every grid row, the first included, so row 0 sits at
        // -outerRadius + 1.
        var cx = - outerRadius.toInt()
        var cy = - outerRadius.toInt()

        wheelPixels.indices.forEach {
            if(it % columns == 0) {
                cx = -outerRadius.toInt()
                cy++
            } else {
                cx++
            }
            val distance = sqrt( (cx * cx + cy * cy).toDouble())
            if(distance <=  outerRadius) {
                // fade out the outer edge through the alpha channel
                buffer[0] = (atan2(cy.toDouble(), cx.toDouble()) / Math.PI * 180).toFloat() + 180
                buffer[1] = (distance / innerRadius).toFloat()
                // Alpha falls linearly across the ring: with outerRadius 50, innerRadius is 48.5
                // and ringWidth 1.5, so a cell at distance 49.25 gets 255 - 127 = 128.
                val alpha = if(distance <= innerRadius) 255 else 255 - ((distance - innerRadius)/ringWidth * 255).toInt()
                wheelPixels[it] = Color.HSVToColor(alpha, buffer)
            } else {
                wheelPixels[it] = Color.TRANSPARENT
            }
        }

        (0 until width).forEach { x ->
            val column = (x / pixelStep).let { if(it >= columns) columns - 1 else it }
            (0 until height).forEach { y ->
                val row = (y / pixelStep).let { if(it >= rows) rows - 1 else it }
                pixels[(x * height) + y] = wheelPixels[row + rows * column]
            }
        }

        bitmap?.setPixels(pixels, 0, width, 0, 0, width, height)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = bitmap
        val wheelRect = wheelRect
        if(bitmap != null) {
            if (wheelRect != null) {
                canvas.drawBitmap(bitmap, null, wheelRect, null)
                val angle = hsv[0]/180f * Math.PI.toFloat()
                // Negating cos and sin cancels the 180 offset from colorAt, and hsv[1] times
                // radius gives the distance, so the crosshair lands on the touched point.
                indicator.x = wheelRect.left + (center + (-cos(angle.toDouble()).toFloat()) * hsv[1]* radius).toInt()
                indicator.y = wheelRect.top + (center + (-sin(angle.toDouble()).toFloat()) * hsv[1]* radius).toInt()
                canvas.drawLine(indicator.x - indicatorSize.toFloat(), indicator.y.toFloat(),  indicator.x + indicatorSize.toFloat(), indicator.y.toFloat(), paint)
                canvas.drawLine(indicator.x.toFloat(), indicator.y -  indicatorSize.toFloat(), indicator.x.toFloat(), indicator.y + indicatorSize.toFloat(), paint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(size, size)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val wheelRect = Rect(padding, padding, w - padding, h - padding)

        bitmap = Bitmap.createBitmap(wheelRect.width(), wheelRect.height(), Bitmap.Config.ARGB_8888)
        radius = min(wheelRect.width(), wheelRect.height()) / 2f
        center = radius
        radius *= RING_PROPORTION

        columns = wheelRect.width() / pixelStep
        rows = wheelRect.height() / pixelStep

        outerRadius = min(columns, rows) / 2f
        innerRadius = outerRadius * RING_PROPORTION
        ringWidth = outerRadius - innerRadius

        wheelPixels = IntArray(columns * rows)
        pixels = IntArray(wheelRect.width() * wheelRect.height())

        renderWheel(wheelRect)
        // Stored after rendering, so onDraw draws nothing until a filled bitmap exists.
        this.wheelRect = wheelRect
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.actionMasked) {
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_DOWN -> {
                // Moves touch coordinates into the wheel area's frame, matching the centre used by
                // colorAt.
                val x = event.x.toInt() - padding
                val y = event.y.toInt() - padding
                // colorAt writes into hsv itself, so the crosshair follows the touch and the
                // reported colour keeps the value from the last setColor.
                listener?.onColorChanged(colorAt(x, y, hsv))
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun setColor(color: Int) {
        // Moves the crosshair only; the listener is not notified.
        Color.colorToHSV(color, hsv)
        invalidate()
    }
}
