package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Listener to trigger completion callback when lottie animation ends.
 */
internal class CompletionAnimatorListener(
    private val completion: () -> Unit
) : AnimatorListenerAdapter() {
    /**
     * Only the end is used; start, repeat and cancel stay no-ops.
     */
    override fun onAnimationEnd(animation: Animator) {
        completion()
    }
}
