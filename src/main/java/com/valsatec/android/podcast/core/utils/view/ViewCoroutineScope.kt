/*
 * Coroutine scope tied to a view's window attachment, running on the main thread under a
 * supervisor job so one failed child does not cancel the others.
 */
package com.valsatec.android.podcast.core.utils.view

import android.view.View
import podcast.R.id as TagKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

internal class ViewCoroutineScope : CoroutineScope, View.OnAttachStateChangeListener {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main


    /**
     * Cancels all work, then unregisters and clears the tag so the next access builds a fresh
     * scope.
     */
    override fun onViewDetachedFromWindow(v: View) {
        coroutineContext.cancel()
        v.removeOnAttachStateChangeListener(this)
        v.setTag(TagKeys.viewCoroutineScope, null)
    }

    override fun onViewAttachedToWindow(v: View) {
    }

}
