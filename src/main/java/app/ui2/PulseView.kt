/*
 * Draws a pulsing marker: a blue circle expands and fades around a white disc with a small blue
 * dot at its centre. A ValueAnimator runs from 0 to 1 every 1500 ms and repeats forever. While the
 * view is attached, each animation frame posts an invalidate. onDraw then reads the animator's
 * current value to set the outer circle's radius and transparency.
 */
package app.ui2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import app.resources3.dpToPx

class PulseView: View, ValueAnimator.AnimatorUpdateListener {
    private val circleColor :Int = Color.parseColor("#3E5DC6")

    private val animator = ValueAnimator.ofFloat(0F, 1F)

    private val paint:Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The animator is configured here. It runs, and its listener is registered, only while the
     * view is attached to the window.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        animator.duration = 1500
        animator.repeatMode = ValueAnimator.RESTART
        animator.repeatCount = ValueAnimator.INFINITE
        // This red is never seen, because onDraw sets the colour before drawing each circle.
        paint.color = Color.RED
    }
    override fun onAnimationUpdate(animation: ValueAnimator) {
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing listeners first stops a repeated attach from registering this view twice.
        animator.removeAllUpdateListeners()
        animator.addUpdateListener(this)
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.removeAllUpdateListeners()
        // Cancelling on detach stops the invalidation loop for a view that is no longer shown.
        animator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = canvas.width shr 1
        val cy = canvas.height shr 1
        // Radii scale with canvas width. For a width of 320, startR is 40 + 20 − 10 = 50 px and
        // endR is 50 + 40 + 20 = 110 px.
        val startR = ((canvas.width shr 3) + (canvas.width shr 4) - (canvas.width shr 5)).toFloat()
        val endR = startR + (canvas.width shr 3) + (canvas.width shr 4)
        // Linear interpolation between startR and endR. At value 0.5 in the example above, the
        // radius is 80 px.
        val currentR = (1 - (animator.animatedValue as Float)) * startR + (animator.animatedValue as Float) * endR
        val currentA = animator.animatedValue as Float
        paint.style = Paint.Style.FILL
        paint.color = circleColor
        // Alpha fades from 180 to 0 as the value rises; at 0.5 it is 90.
        paint.alpha = (180 * (1-currentA)).toInt()
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), currentR, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.alpha = 255
        // The opaque white disc covers the centre of the expanding circle, so only an outer ring
        // stays visible.
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), startR, paint)
        paint.style = Paint.Style.FILL
        paint.color = circleColor
        paint.alpha = 255
        // The centre dot has a fixed 7 dp radius, independent of canvas size.
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), dpToPx(7), paint)
    }
}
