/*
 * A frame layout that inflates one layout and holds two text views, a primary and a secondary.
 * setPrimaryText and showSecondaryText switch between them instantly. animateSwap spins both while
 * crossfading from primary to secondary, then calls an optional callback. All three constructors
 * repeat the same inflation and lookups, so the view works whether it is built in code or from
 * XML.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import app.resources2.LayoutIds
import app.resources2.ViewIds

class BusTreeExperienceView : FrameLayout {
    private val primaryText: TextView
    private val secondaryText: TextView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(LayoutIds.view_bus_tree_experience, this)
        primaryText = findViewById(ViewIds.bus_tree_experience_primary)
        secondaryText = findViewById(ViewIds.bus_tree_experience_secondary)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(LayoutIds.view_bus_tree_experience, this)
        primaryText = findViewById(ViewIds.bus_tree_experience_primary)
        secondaryText = findViewById(ViewIds.bus_tree_experience_secondary)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(LayoutIds.view_bus_tree_experience, this)
        primaryText = findViewById(ViewIds.bus_tree_experience_primary)
        secondaryText = findViewById(ViewIds.bus_tree_experience_secondary)
    }

    /**
     * Alpha is set explicitly so the secondary text is opaque even if an earlier animateSwap was
     * cancelled before reaching 1.
     */
    fun showSecondaryText() {
        primaryText.visibility = INVISIBLE
        secondaryText.visibility = VISIBLE
        secondaryText.alpha = 1f
    }

    // Spins both texts while fading the primary one out and the secondary one in
    fun animateSwap(duration: Long, onEnd: (() -> Unit)?) {
        // Re-applying the current text restores a fully opaque primary, since an earlier swap may
        // have left it at alpha 0. Null text becomes an empty string.
        val text: String = primaryText.text?.toString().orEmpty()
        setPrimaryText(text)

        // Both texts must be visible for the crossfade. The secondary's alpha drops to 0 from its
        // animator's first value when the set starts.
        primaryText.visibility = VISIBLE
        secondaryText.visibility = VISIBLE

        // A centred pivot makes the Y rotation spin each text in place. Before layout, width and
        // height are 0, so the pivot would sit on the left edge.
        primaryText.pivotX = primaryText.width / 2f
        primaryText.pivotY = primaryText.height / 2f

        secondaryText.pivotX = secondaryText.width / 2f
        secondaryText.pivotY = secondaryText.height / 2f

        val animationSet = AnimatorSet()
        // Duration and interpolator set on the AnimatorSet apply to both child animators, so the
        // two texts accelerate in step.
        animationSet.interpolator = AccelerateInterpolator()
        animationSet.duration = duration

        val swapOutProperties: MutableList<PropertyValuesHolder> = ArrayList()
        swapOutProperties.add(PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f))
        // 1080 degrees is three full turns, so each text ends facing forward again.
        swapOutProperties.add(PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0f, 1080f))
        val swapOutAnimation = ObjectAnimator.ofPropertyValuesHolder(primaryText, *swapOutProperties.toTypedArray())

        val swapInProperties: MutableList<PropertyValuesHolder> = ArrayList()
        swapInProperties.add(PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
        swapInProperties.add(PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0f, 1080f))
        val swapInAnimation = ObjectAnimator.ofPropertyValuesHolder(secondaryText, *swapInProperties.toTypedArray())

        animationSet.playTogether(swapOutAnimation, swapInAnimation)
        // AnimatorSet also calls onAnimationEnd after a cancel, so onEnd runs in that case too.
        animationSet.addListener(EndCallbackListener(onEnd))
        animationSet.start()
    }

    fun setPrimaryTextSize(units: Int, size: Float) {
        primaryText.setTextSize(units, size)
    }

    /**
     * Rotation left by a swap is not reset here. At 1080 degrees the text already faces forward.
     */
    fun setPrimaryText(text: String) {
        primaryText.visibility = VISIBLE
        secondaryText.visibility = INVISIBLE
        primaryText.alpha = 1f
        primaryText.text = text
    }

    /**
     * Forwards only the end event. The safe call makes a null onEnd a no-op.
     */
    private class EndCallbackListener(private val onEnd: (() -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) { onEnd?.invoke() }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }
}
