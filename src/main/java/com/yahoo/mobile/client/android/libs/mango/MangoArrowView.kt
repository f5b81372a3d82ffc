/*
 * View that fills a downward-pointing triangle spanning its bounds. The colour starts as the
 * arrow_color resource, the arrowColor XML attribute replaces it when set, and setColor can change
 * it later. One paint and one path are kept and rebuilt on each onDraw.
 */
package com.yahoo.mobile.client.android.libs.mango

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class MangoArrowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val paint: Paint
    private var path: Path
    private var color: Int
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width
        val height = height
        paint.setStyle(Paint.Style.FILL)
        paint.setColor(color)
        path.setFillType(Path.FillType.EVEN_ODD)
        // After reset the path starts at the origin, so a 100×40 view gives the corners (0,0),
        // (100,0) and (50,40).
        path.reset()
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(width.toFloat() / 2, height.toFloat())
        path.lineTo(0f, 0f)
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * Nothing is invalidated here, so the new colour shows on the next draw.
     */
    fun setColor(color: Int) {
        this.color = color
    }

    init {
        paint = Paint()
        path = Path()
        color = ContextCompat.getColor(context, R.color.arrow_color)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MangoArrowView, 0, 0)
        // Without the attribute the resource colour is kept.
        if (typedArray.hasValue(R.styleable.MangoArrowView_arrowColor)) {
            color = typedArray.getColor(R.styleable.MangoArrowView_arrowColor, color)
        }
        // The typed array is released once its colour has been read.
        typedArray.recycle()
    }
}
