package viewutils

import android.view.View
import android.view.ViewTreeObserver

/**
 * Runs the action once, after the next layout of this view.
 */
fun View.runOnLayout(action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}
