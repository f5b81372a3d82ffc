package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.animation.Animator

/**
 * Hides the experience views when their fade-in starts and runs [onEnd] when it ends.
 */
internal class ExperienceAlphaListener(
    private val onEnd: (() -> Unit)?,
    private val view: BusTreeView
) : Animator.AnimatorListener {
    /**
     * Every slot goes to alpha 0, not just the animated ones. Each slot then becomes visible only
     * when its own fade starts.
     */
    override fun onAnimationStart(animation: Animator) {
        view.experienceViews.forEach { it.alpha = 0f }
    }

    /**
     * Animator also calls this after a cancel, so onEnd runs either way.
     */
    override fun onAnimationEnd(animation: Animator) {
        onEnd?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
