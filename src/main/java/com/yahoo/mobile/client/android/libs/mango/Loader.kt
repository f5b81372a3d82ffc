/*
 * Image view that shows the loader drawable and spins it endlessly while it is attached and
 * visible. One ObjectAnimator turns the view to 360 degrees each second, repeating forever through
 * an interpolator that adds a sine wobble. startSpin does nothing while an animator exists, and
 * stopSpin cancels it and clears the field, so attach, detach and visibility changes can call them
 * in any order.
 */
package com.yahoo.mobile.client.android.libs.mango

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.sin

open class Loader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var animator: ObjectAnimator? = null
    private val interpolator: WobbleInterpolator = WobbleInterpolator()

    private fun setDefaultImage() {
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.loader))
    }

    @SuppressLint("Recycle")
    private fun startSpin() {
        // Attach and a visibility change can both fire, and this guard stops a second animator
        // from being stacked on the first.
        if (animator == null) {
            // With a single value the animation runs from the current rotation up to 360.
            val spin = ObjectAnimator.ofFloat(this, View.ROTATION, 360f)
            spin.setDuration(1000)
            spin.setInterpolator(interpolator)
            spin.setRepeatCount(ValueAnimator.INFINITE)
            spin.setRepeatMode(ValueAnimator.RESTART)
            animator = spin
            spin.start()
        }
    }

    private fun stopSpin() {
        animator?.cancel()
        animator = null
        // The next spin starts from 0 again, so it turns a full circle.
        rotation = 0f
    }

    init {
        setDefaultImage()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startSpin()
    }

    override fun onDetachedFromWindow() {
        // The animator is cancelled before the view leaves the window, so it stops updating a
        // detached view.
        stopSpin()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            startSpin()
        } else {
            // INVISIBLE and GONE both stop the spin.
            stopSpin()
        }
    }

    private class WobbleInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            val x = input.toDouble()
            // sin(4πx) is zero at 0, 0.5 and 1, so each turn still starts at 0 and ends at 1 and
            // only wobbles in between; at x=0.125 the output is 0.125+0.0239≈0.149.
            return (sin(4 * PI * x) * 0.0238732414637843 + x).toFloat()
        }
    }
}
