package app.util3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import app.resources3.dipToIntPx

/**
 * Adds a global layout listener to this view that runs [action].
 *
 * @param action The action to perform when the view is laid out.
 */
fun View.doOnGlobalLayout(action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(OnceLayoutListener(this, action))
}

/**
 * Fades in a view by animating its alpha from 0 to 1.
 *
 * @param duration The duration of the animation in milliseconds. Default is 800ms.
 */
fun View.fadeIn(duration: Long = 800L) {
    // Cancelling first stops a running fade, so its end callback cannot run after the resets
    // below.
    animate()?.cancel()
    // Starting from 0 makes every fade-in cover the full 0 to 1 range, even if the view was partly
    // visible.
    alpha = 0f
    visibility = View.VISIBLE
    this.animate()
        .alpha(1f)
        .setDuration(duration)
        .setListener(null)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@fadeIn.visibility = View.VISIBLE
            }
        })
}

/**
 * Fades out a view by animating its alpha from 1 to 0.
 *
 * @param duration The duration of the animation in milliseconds. Default is 800ms.
 */
fun View.fadeOut(duration: Long = 800L) {
    animate()?.cancel()
    // An already hidden view is left alone, so a fade-out never flashes it visible first.
    if (visibility == View.GONE) return

    alpha = 1f
    visibility = View.VISIBLE
    this.animate()
        .alpha(0f)
        .setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // GONE drops the view from layout; alpha stays 0 until fadeIn resets it.
                this@fadeOut.visibility = View.GONE
            }
        })
}

/**
 * Expands the touch area of this view by setting a TouchDelegate on its parent.
 */
fun View.expandTouchArea() {
    // Find the parent view that will host the touch delegate
    val parent = parent as? View ?: return
    
    // Posting lets pending layout finish first, so the hit rect reflects laid-out bounds.
    parent.post {
        val touchableArea = Rect()
        getHitRect(touchableArea)
        
        // Calculate expanded bounds
        val expandedArea = 24.dipToIntPx() // Extra touch margin in dp on each side
        // In parent coordinates: hit rect (100,100,140,140) with 24 dp = 48 px gives
        // (52,52,188,188). A parent holds one TouchDelegate, so a later call replaces this one.
        val adjustedRect = Rect(
            touchableArea.left - expandedArea,
            touchableArea.top - expandedArea,
            touchableArea.right + expandedArea,
            touchableArea.bottom + expandedArea
        )
        
        // Create and set the TouchDelegate so taps inside the expanded bounds are dispatched to this view
        parent.touchDelegate = TouchDelegate(adjustedRect, this)
    }
}
