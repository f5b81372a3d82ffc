package com.quatador.mobile.client.android.transit.bus.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view the user pans with one finger and zooms with two, or with a double tap that
 * toggles between the lowest and the middle scale. Scales are relative to the fitted image.
 */
class ZoomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class ViewMode { ASPECT_SCALE }

    /**
     * ASPECT_SCALE fits the whole image inside the view less its paddings, centred; null shows the
     * image at its own size from the top left.
     */
    var viewMode: ViewMode? = null
        set(value) {
            field = value
            resetMatrix()
        }
    var maxScale = 3f
    private var minScale = 1f
    private var mediumScale = 2f
    private var controlsPadding = 0f
    private var extraYPadding = 0

    private val baseMatrix = Matrix()
    private val userMatrix = Matrix()
    private var userScale = 1f
    private val bounds = RectF()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            userMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val target = if (userScale < mediumScale) mediumScale else minScale
            zoomBy(target / userScale, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setScaleRange(min: Float, medium: Float) {
        minScale = min
        mediumScale = medium
        zoomBy(1f, width / 2f, height / 2f)
    }

    /**
     * Width kept free across both sides, for controls over the image.
     */
    fun setControlsPadding(padding: Float) {
        controlsPadding = padding
        resetMatrix()
    }

    /**
     * Height kept free at the bottom, for controls under the image.
     */
    fun setExtraYPadding(padding: Int) {
        extraYPadding = padding
        resetMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    private fun resetMatrix() {
        // Called from the super constructor before the fields exist.
        @Suppress("SENSELESS_COMPARISON")
        if (baseMatrix == null) return
        val d = drawable ?: return
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        val availableWidth = width - controlsPadding
        val availableHeight = (height - extraYPadding).toFloat()
        baseMatrix.reset()
        if (viewMode == ViewMode.ASPECT_SCALE && dw > 0 && dh > 0 && availableWidth > 0 && availableHeight > 0) {
            val s = minOf(availableWidth / dw, availableHeight / dh)
            baseMatrix.setScale(s, s)
            baseMatrix.postTranslate((width - dw * s) / 2f, (availableHeight - dh * s) / 2f)
        }
        userMatrix.reset()
        userScale = 1f
        zoomBy(1f, width / 2f, height / 2f)
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val target = (userScale * factor).coerceIn(minScale, maxOf(minScale, maxScale))
        val f = target / userScale
        userMatrix.postScale(f, f, focusX, focusY)
        userScale = target
        applyMatrix()
    }

    /**
     * Keeps the image on screen: an image narrower than the view is centred on that axis, a wider
     * one can't be pulled away from the view's edges.
     */
    private fun applyMatrix() {
        val d = drawable ?: return
        val m = Matrix(baseMatrix).apply { postConcat(userMatrix) }
        bounds.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(bounds)
        val dx = fit(bounds.left, bounds.right, width.toFloat())
        val dy = fit(bounds.top, bounds.bottom, (height - extraYPadding).toFloat())
        userMatrix.postTranslate(dx, dy)
        m.postTranslate(dx, dy)
        imageMatrix = m
    }

    private fun fit(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2f - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }
}
