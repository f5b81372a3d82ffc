/*
 * Value slider: a one-pixel-high gradient bitmap, stretched over the view, runs from dark to full
 * value at the current hue and saturation, with a grey marker at the chosen value. onSizeChanged
 * allocates the bitmap; setColor and touches update the shared hsv array, notify the listener and
 * redraw.
 */
package com.quatador.mobile.client.android.abu.bus.settings.colors.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import kotlin.math.max
import kotlin.math.min

class HSVValueSlider: View {

    constructor(context: Context): super(context)
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle:Int): super(context, attributeSet, defStyle)

    private var sourceRect: Rect? = null
    private var destRect: Rect? = null

    private var bitmap: Bitmap? = null
    private var pixels: IntArray? = null
    private var hsv = floatArrayOf(0.0f, 0.0f, 1.0f)
    var listener: ColorActivity.ColorChangeListener? = null

    private fun renderGradient() {
        val bitmap = bitmap
        val pixels = pixels
        if(bitmap != null && pixels != null) {
            val width = width
            val hsv = FloatArray(3)
            hsv[0] = this.hsv[0]
            hsv[1] = this.hsv[1]
            hsv[2] = 1.0f
            var v = 0.0f
            // v grows before each pixel is written, so pixel 0 gets 1/width and the last pixel
            // reaches 1.
            val vStep = 1.0f / width.toFloat()
            val valueX = (this.hsv[2] * width).toInt()
            (0 until width).forEach { x ->
                v += vStep
                // A three-pixel marker centred on the current value.
                if(x >= valueX - 1 && x <= valueX + 1) {
                    // Multiplying by 0x10101 copies one byte into red, green and blue, and
                    // subtracting 0x1000000 sets alpha to 255, giving a grey that is light where
                    // the gradient is dark; v = 0.5 gives 128 per channel.
                    pixels[x] = ((255 - (255 * v).toInt()) * 0x10101) -0x1000000
                } else {
                    hsv[2] = v
                    pixels[x] = Color.HSVToColor(hsv)
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, 1)
            invalidate()
        }
    }

    /**
     * With keepLastValue the slider's value survives and only hue and saturation change; the
     * listener is notified either way.
     */
    fun setColor(color: Int, keepLastValue: Boolean) {
        val oldValue = hsv[2]
        Color.colorToHSV(color, hsv)
        if(keepLastValue) {
            hsv[2] = oldValue
        }
        listener?.onColorChanged(Color.HSVToColor(hsv))
        renderGradient()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = bitmap
        val destRect = destRect
        if(bitmap != null && destRect != null) {
            canvas.drawBitmap(bitmap, sourceRect, destRect, null)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.actionMasked) {
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_DOWN -> {
                bitmap?.let {
                    val x = event.x.toInt()
                    // x is clamped to the bitmap, so value never reaches 1: on a 200px bitmap a
                    // touch at 250 gives 199 / 200 = 0.995.
                    val value = max(0, min(it.width - 1, x)) / it.width.toFloat()
                    if(hsv[2] != value) {
                        hsv[2] = value
                        listener?.onColorChanged(Color.HSVToColor(hsv))
                        renderGradient()
                        invalidate()
                    }
                    return true
                }
                // Without a bitmap the gesture is not consumed.
                return false
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the single gradient row is sampled, stretched to the full height.
        sourceRect = Rect(0, 0, w, 1)
        destRect = Rect(0, 0, w, h)
        bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888)
        pixels = IntArray(w)
        renderGradient()
    }
}
