/*
 * Draws a scanner overlay. The whole view is filled with the overlay color except for a rounded
 * square hole at the center, and a frame is stroked just outside the hole. onDraw builds and fills
 * the cutout path, then reuses the same Path and Paint in drawFinderFrame. The frame is stroked as
 * a rounded rectangle, then the straight middle of each side is painted over in the overlay color,
 * so only the four corners stay in the frame color.
 */
package com.quatador.mobile.platform.phoenix.core

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.min

open class QRViewFinderView : View {

    companion object {
        const val FINDER_SCALE = 0.25
        const val CORNER_RADIUS = 35f
        const val FRAME_INSET_RATIO = 0.045
        const val STROKE_WIDTH = 9f
        const val CORNER_LENGTH_RATIO = 0.15f
    }

    var mContext: Context

    constructor(context: Context) : super(context) {
        mContext = context
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mContext = context
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mContext = context
        setWillNotDraw(false)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        mContext = context
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val path = Path()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = ContextCompat.getColor(mContext, DimenIds.overlayColor)

        // size is half the hole's side. For a 1080x1920 view the minimum is 1080 and size is 270,
        // so the hole runs from (270,690) to (810,1230) around the center (540,960).
        val size = (min(width, height) * FINDER_SCALE).toInt()
        val centerX = width / 2
        val centerY = height / 2

        val left = centerX - size
        val top = centerY - size
        val right = centerX + size
        val bottom = centerY + size

        addCutoutPath(path, left, top, right, bottom)
        canvas.drawPath(path, paint)

        drawFinderFrame(path, left, top, right, bottom, paint, canvas)
    }

    fun drawFinderFrame(path: Path, left: Int, top: Int, right: Int,
                        bottom: Int, paint: Paint, canvas: Canvas) {
        // Path and paint arrive from onDraw still holding the cutout, so both are reset before
        // reuse.
        path.reset()
        paint.reset()
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(mContext, DimenIds.frameColor)
        paint.strokeWidth = STROKE_WIDTH

        // The inset pushes the frame outward. In the 1080 example, 1080 * 0.045 = 48.6 truncates
        // to 48, so the frame spans 222 to 858 across and 642 to 1278 down.
        val inset = (min(width, height) * FRAME_INSET_RATIO).toInt()
        path.fillType = Path.FillType.WINDING
        val frameLeft = (left - inset).toFloat()
        val frameTop = (top - inset).toFloat()
        val frameRight = (right + inset).toFloat()
        val frameBottom = (bottom + inset).toFloat()
        // Uses the frame height for all four sides, which holds because the frame is square. In
        // the example, 636 * 0.15 = 95.4 px.
        val frameCornerLength = (frameBottom - frameTop) * CORNER_LENGTH_RATIO

        //draw rounded rect frame
        path.addRoundRect(frameLeft, frameTop, frameRight, frameBottom, CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW)
        canvas.drawPath(path, paint)
        path.reset()

        // SRC replaces pixels with the overlay color instead of blending, so the lines below fully
        // cover the straight middles of the stroked frame.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        paint.color = ContextCompat.getColor(mContext, DimenIds.overlayColor)

        //draw left-hand lines
        canvas.drawLine(frameLeft, frameTop + frameCornerLength, frameLeft, frameBottom - frameCornerLength, paint)
        //draw right-hand lines
        canvas.drawLine(frameRight, frameTop + frameCornerLength, frameRight, frameBottom - frameCornerLength, paint)
        //draw top-hand lines
        canvas.drawLine(frameLeft + frameCornerLength, frameTop, frameRight - frameCornerLength, frameTop, paint)
        //draw bottom-hand lines
        canvas.drawLine(frameLeft + frameCornerLength, frameBottom, frameRight - frameCornerLength, frameBottom, paint)
    }

    fun addCutoutPath(path: Path, left: Int, top: Int, right: Int, bottom: Int) {
        val canvasWidth = width
        val canvasHeight = height

        path.reset()
        path.fillType = Path.FillType.WINDING
        // The outer rectangle is clockwise and the inner rounded rectangle counter-clockwise.
        // Under WINDING the inner area has a winding number of zero, so the fill leaves it as a
        // hole.
        path.addRect(0F, 0F, canvasWidth.toFloat(), canvasHeight.toFloat(), Path.Direction.CW)
        path.addRoundRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CCW)
    }
}
