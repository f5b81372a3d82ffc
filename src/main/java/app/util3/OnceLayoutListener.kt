package app.util3

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * A [ViewTreeObserver.OnGlobalLayoutListener] that invokes [action] and then
 * removes itself from the view's observer. The view is held in a [WeakReference].
 */
class OnceLayoutListener(view: View, private val action: () -> Unit) :
    ViewTreeObserver.OnGlobalLayoutListener {
    private val viewRef = WeakReference(view)

    override fun onGlobalLayout() {
        action.invoke()
        viewRef.get()?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }
}
