/*
 * Paints a loading placeholder: a rounded square thumbnail at the right, vertically centred, and
 * two rounded text bars to its left, above and below the centre line, the lower one half as long.
 * All sizes are dp converted to pixels and share one placeholder colour.
 */
package com.quatador.mobile.client.android.abu.bus.search.result.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.util.DensityUtils
import com.quatador.mobile.client.android.abu.bus.core.ui.BaseCanvasView
import nexti.android.bustaipei.R

class AdLoadingView : BaseCanvasView{

    constructor(context: Context): super(context)
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle:Int): super(context, attributeSet, defStyle)

    private val thumbSize = DensityUtils.dpToPx(42)
    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.bus_shimmer_loading_view_placeholder) }
    private val cornerRadius = DensityUtils.dpToPx(5).toFloat()

    override fun drawPlaceholder(canvas: Canvas) {
        // Holds the thumbnail's left edge, 20dp in from the right: a 360px canvas at density 1
        // gives 298, so the square spans 298 to 340.
        val thumbRight: Int = (canvas.width - DensityUtils.dpToPx(20) - thumbSize)
        val thumbTop: Int = (canvas.height  - thumbSize) / 2
        val thumbBottom : Int= thumbTop + thumbSize
        canvas.drawRoundRect(thumbRight.toFloat(), thumbTop.toFloat(),
            (thumbRight + thumbSize).toFloat(), thumbBottom.toFloat(), cornerRadius, cornerRadius, paint)

        val marginLeft = DensityUtils.dpToPx(16)
        val middle = (thumbTop + thumbBottom) / 2
        // The 12dp bar ends 6dp above the centre, mirrored by the bottom bar starting 6dp below
        // it.
        val topLineTop = middle - DensityUtils.dpToPx(6) - DensityUtils.dpToPx(12)
        val topLineRight = thumbRight - DensityUtils.dpToPx(20)
        val topLineBottom = topLineTop + DensityUtils.dpToPx(12)

        canvas.drawRoundRect(marginLeft.toFloat(),
            topLineTop.toFloat(), topLineRight.toFloat(), topLineBottom.toFloat(), cornerRadius, cornerRadius,  paint)

        val bottomLineTop = middle + DensityUtils.dpToPx(6)
        // Midway along the top bar: with the numbers above, topLineRight is 278 and this is (16 +
        // 278) / 2 = 147.
        val bottomLineRight = (marginLeft + topLineRight) / 2
        val bottomLineBottom = bottomLineTop + DensityUtils.dpToPx(12)

        canvas.drawRoundRect(marginLeft.toFloat(), bottomLineTop.toFloat(),
            bottomLineRight.toFloat(), bottomLineBottom.toFloat(), cornerRadius, cornerRadius,  paint)

    }
}
