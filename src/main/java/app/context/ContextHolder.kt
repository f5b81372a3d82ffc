/*
 * Holds one shared Android Context and pushes every change to registered listeners, which can be
 * added or removed at any time.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    @Volatile
    private var context: Context? = null

    /**
     * A new listener is called at once with the current context, if one is set, before it is
     * registered.
     */
    fun addListener(listener: ContextListener) {
        context?.let {
            listener.onContextChanged(it)
        }
        listeners.add(listener)
    }

    /**
     * Listeners are not notified when the context is cleared.
     */
    fun clear() {
        context = null
    }

    fun setContext(context: Context) {
        this.context = context
        listeners.forEach {
            it.onContextChanged(context)
        }
    }

    fun getContext(): Context? = context

    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }
}
